/*
 * Holds one tutorial video's id, name, intro, path, thumbnail, type, label, watch count, uploader
 * id and a long time value through plain getters and setters, with no parceling and no derived
 * values.
 */
package com.quasanor.VRSportSimple.httpbean;

public class VideoInfo {
    private String tutorialVideoId;
    private String tutorialVideoName;
    private String tutorialVideoIntro;
    private String tutorialVideoPath;
    private String thumbnailPath;
    private String type;
    private String label;
    private int timesWatched;
    private String  uploadId;
    private long    time;

    public String getLabel() {
        return label;
    }

    /**
     * Reads thumbnailPath, which is set only through setThumbnail_path. The two accessor names
     * differ from each other and from the field, so code that pairs getters and setters by name
     * treats them as separate properties.
     */
    public String getThumbnailpath() {
        return thumbnailPath;
    }

    /**
     * Returned as stored; this class does not fix the unit of this long.
     */
    public long getTime() {
        return time;
    }

    public int getTimesWatched() {
        return timesWatched;
    }

    public String getTutorialVideoId() {
        return tutorialVideoId;
    }

    public String getTutorialVideoIntro() {
        return tutorialVideoIntro;
    }

    public String getTutorialVideoName() {
        return tutorialVideoName;
    }

    public String getTutorialVideoPath() {
        return tutorialVideoPath;
    }

    public String getType() {
        return type;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnailPath = thumbnail_path;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Stored as given; nothing in this class increments the count.
     */
    public void setTimesWatched(int timesWatched) {
        this.timesWatched = timesWatched;
    }

    public void setTutorialVideoId(String tutorialVideoId) {
        this.tutorialVideoId = tutorialVideoId;
    }

    public void setTutorialVideoIntro(String tutorialVideoIntro) {
        this.tutorialVideoIntro = tutorialVideoIntro;
    }

    public void setTutorialVideoName(String tutorialVideoName) {
        this.tutorialVideoName = tutorialVideoName;
    }

    public void setTutorialVideoPath(String tutorialVideoPath) {
        this.tutorialVideoPath = tutorialVideoPath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
}
