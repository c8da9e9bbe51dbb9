package com.valdanor.station.biztools.image;

/**
 * A photo picked or taken by the user: the local file it came from, the path it was saved or
 * uploaded under, and the URL the server gave back once uploaded (empty until then).
 */
public class ImageItem extends ImageItem2 {
    private String localPath;
    private String url;
    private String compressPath;

    public ImageItem(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
