package com.lge.media.musicflow.musiccover;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Online service entry stored in the online_service table.
 * */
@DatabaseTable(tableName = "online_service")
public class OnlineService {
	/**
	 * transient keeps the id out of Java serialization. ORMLite still maps it, and the database
	 * assigns it on create.
	 */
	@DatabaseField(generatedId = true, columnName = "_id")
	protected transient long rowId;

	// Online service name
	@DatabaseField(canBeNull = false, columnName = "name")
	protected String name;

	// Online service package name
	@DatabaseField(columnName = "package_name")
	protected String packageName;

	// Online service icon res id		
	@DatabaseField(columnName = "icon")
	protected int iconRes;

	// Online service check status	
	@DatabaseField(columnName = "is_checked")
	protected int checked;		

	// Whether the service is embedded
	@DatabaseField(columnName = "is_embedded")
	protected int embedded;

	// Online service order 
	@DatabaseField(columnName = "order")
	protected int sortOrder;
	
	protected OnlineService() {
		// all persisted classes must define a no-arg constructor with at least package visibility            
	}

	/**
	 * packageName comes before name; OnlineServiceStore passes its packageName here.
	 */
	public OnlineService(String packageName, String name, int iconRes, boolean isChecked, boolean isEmbedded, int order) {
		this.packageName = packageName;
		this.name = name;
		this.iconRes = iconRes;
		// Booleans are stored as 0/1 ints.
		this.checked = isChecked ? 1 : 0;
		this.embedded = isEmbedded ? 1 : 0;
		// sortOrder maps to the column "order", which OnlineServiceStore sorts by name. Renaming
		// the column means changing that query too.
		this.sortOrder = order;
	}

	public long getRowId() {
		return rowId;
	}

	public String getName() {
		return name;
	}

	public int getSortOrder() {
		return sortOrder;
	}

}
