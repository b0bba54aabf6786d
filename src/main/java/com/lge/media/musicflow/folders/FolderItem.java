/*
 * Folder record built from a path, whose name is the last directory segment. Getters expose the
 * path, name, id and art URI given at construction.
 */
package com.lge.media.musicflow.folders;

public class FolderItem {
  private String path;
  private String folderName;
  private long folderId;
  private String albumArtUri;

  public FolderItem(String $path, long $folderId, String $albumArtUri) {
    path = $path;
    // The path must contain a '/', or substring(0, -1) throws. For example, "/sdcard/Music/" cuts
    // to "/sdcard/Music", and the next line keeps "Music".
    folderName = path.substring(0, path.lastIndexOf("/"));
    folderName = folderName.substring(folderName.lastIndexOf("/") + 1);
    folderId = $folderId;
    albumArtUri = $albumArtUri;
  }

  public String getPath() {
    return path;
  }

  public String getFolderName() {
    return folderName;
  }

  public long getFolderId() {
    return folderId;
  }

  public String getAlbumArtUri() {
    return albumArtUri;
  }
}
