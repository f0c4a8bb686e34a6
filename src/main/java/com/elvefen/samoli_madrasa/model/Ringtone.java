/*
 * Holds one catalogue entry plus the state the screens read while the app runs. Fields from the
 * JSON are set once during parsing. The download id, exist, favorite, playing and showOption
 * change as the user acts, and they decide which row controls the adapter shows. Nothing here is
 * persisted, so every user flag returns to its default whenever the objects are rebuilt from the
 * catalogue.
 */
package com.elvefen.samoli_madrasa.model;

public class Ringtone {
    private int id;
    private String title;
    private String description;
    private String image;
    private String keyword;
    private String tag;
    private String streamUrl;
    private String audioName;
    private String audioExtention;
    private String fileName;
    /**
     * The adapter shows Cancel for any nonzero value. The id therefore has to return to 0 when a
     * download ends; otherwise Download cannot show again.
     */
    private long donwloadId = 0;
    /**
     * Starts false; SplashActivity sets it from a file check at parse time.
     */
    private boolean exist = false;
    private boolean favorite = false;
    private boolean history = false;
    /**
     * playing picks the Play or Stop label; showOption shows or hides the row's options panel.
     */
    private boolean playing = false;
    private boolean showOption = false;
    private int position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public String getAudioExtention() {
        return audioExtention;
    }

    public void setAudioExtention(String audioExtention) {
        this.audioExtention = audioExtention;
    }

    /**
     * The path where the download is saved: Music/absit_mp3/audioName_id.audioExtention.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The id of the pending download, or 0 when none is pending.
     */
    public long getDonwloadId() {
        return donwloadId;
    }

    public void setDonwloadId(long donwloadId) {
        this.donwloadId = donwloadId;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * The adapter toggles this directly on the shared object and then notifies its own row.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isShowOption() {
        return showOption;
    }

    public void setShowOption(boolean showOption) {
        this.showOption = showOption;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
