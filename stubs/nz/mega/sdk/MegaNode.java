// Stand-in for the MEGA SDK's MegaNode: a file or folder of the account. Local replacement (see
// MegaApiJava): a node is a file or a folder under the account's local folder.
package nz.mega.sdk;

import java.io.File;

/**
 * A file or folder of the logged-in account, as it was when the node was looked up.
 */
public class MegaNode
{
	final long handle;
	final long parentHandle;
	/** Path from the account root, "/" for the root itself. */
	final String path;
	final File file;
	private final boolean folder;
	private final long size;

	MegaNode(long handle, long parentHandle, String path, File file)
	{
		this.handle = handle;
		this.parentHandle = parentHandle;
		this.path = path;
		this.file = file;
		this.folder = file.isDirectory();
		this.size = this.folder ? 0L : file.length();
	}

	/**
	 * The file name; the root node has none, so it is "".
	 */
	public String getName()
	{
		return "/".equals(this.path) ? "" : this.file.getName();
	}

	/**
	 * MegaApiJava.INVALID_HANDLE for the root node.
	 */
	public long getParentHandle()
	{
		return this.parentHandle;
	}

	public long getSize()
	{
		return this.size;
	}

	public boolean isFile()
	{
		return !this.folder;
	}

	public boolean isFolder()
	{
		return this.folder;
	}
}
