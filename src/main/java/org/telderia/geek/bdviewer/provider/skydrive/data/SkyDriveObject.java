/*
 * Wraps a Graph DriveItem and reads its id, name, parent id, description, file or folder kind and
 * size straight from the item's fields.
 */
package org.telderia.geek.bdviewer.provider.skydrive.data;

import com.microsoft.graph.models.extensions.DriveItem;

public class SkyDriveObject{

	protected final DriveItem item;
	
	public SkyDriveObject(DriveItem item){
		this.item=item;
	}

	public String getId() {
		return item.id;
	}

	public String getName() {
		return item.name;
	}

	public String getParentId() {
		return item.parentReference.id;
	}

	public String getDescription() {
		return item.description;
	}

	public boolean isFile(){
		return item.file!=null;
	}

	public boolean isFolder() {
		return item.folder!=null;
	}
	
	/**
	 * For a folder this is the child count, not a byte count; for any other item it is the item's
	 * size in bytes.
	 */
	public long getSize() {
		if(!this.isFolder()){
            return item.size;
		}
		return item.folder.childCount;
	}
}
