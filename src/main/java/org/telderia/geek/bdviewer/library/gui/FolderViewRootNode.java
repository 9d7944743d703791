/*
 * Root of the folder view tree: a collection node titled "root" with no comic item, built with
 * nulls for both parent constructor arguments. Any two instances are equal and share one constant
 * hash code.
 */
package org.telderia.geek.bdviewer.library.gui;

public final class FolderViewRootNode extends FolderViewCollectionNode {

  /**
   * Title of the root node.
   */
  private static final String                ROOT    = "root";

  /**
   * Constructor for root node.
   */
  public FolderViewRootNode() {
    super(null, null);
  }

  @Override
  public boolean equals(final Object obj) {

    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The class is final, so matching classes means both objects are root nodes; no fields are
    // compared.
    if (getClass() != obj.getClass()) {
      return false;
    }

    return true;
  }

  @Override
  public ComicItem getComicItem() {
    return null;
  }

  @Override
  public String getTitle() {
    return ROOT;
  }

  @Override
  public int hashCode() {
    return 3506433;
  }

  @Override
  public boolean isCollection() {
    return true;
  }

  @Override
  public boolean isComic() {
    return false;
  }

  @Override
  public boolean isRoot() {
    return true;
  }

}
