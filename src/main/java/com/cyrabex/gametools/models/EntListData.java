/*
 * Models the list response that Gson parses for the Get1Boon call: a Status object plus a list of
 * Datum entries, each of which can carry a nested Meta. Gson writes the private fields directly by
 * reflection, using each @SerializedName key, so the getters and setters play no part in parsing.
 * Callers read the parsed result through the getters. A key missing from the JSON leaves null in
 * reference fields and 0 in long fields. With the default Gson that GsonConverterFactory.create()
 * uses, @Expose has no effect; it matters only for a Gson configured to require it.
 */
package com.cyrabex.gametools.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top-level response object. Both of its fields stay null when their keys are absent.
 */
public class EntListData {

    @SerializedName("status")
    @Expose
    private Status status;
    /**
     * The list stays null if "data" is absent, while an empty JSON array gives an empty list, so
     * callers can tell the two cases apart.
     */
    @SerializedName("data")
    @Expose
    private List<Datum> data = null;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<Datum> getData() {
        return data;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

    /**
     * One entry of the "data" array.
     */
    public class Datum {

        /**
         * A JSON array of strings is read into a list; elements that are not strings are converted
         * to text where Gson allows it.
         */
        @SerializedName("tags")
        @Expose
        private List<String> tags = null;
        /**
         * Declared as Object, so Gson picks the runtime type from the JSON: an object becomes a
         * map, an array becomes a list, a number becomes a Double, and text, true/false or null
         * pass through as String, Boolean or null.
         */
        @SerializedName("filteredTags")
        @Expose
        private Object filteredTags;
        @SerializedName("bizKeywords")
        @Expose
        private List<String> bizKeywords = null;
        /**
         * Read as Object, so a JSON number such as 12 arrives as the Double 12.0, not as an
         * integer.
         */
        @SerializedName("totalShareCount")
        @Expose
        private Object totalShareCount;
        @SerializedName("shareClickCount")
        @Expose
        private Object shareClickCount;
        /**
         * A primitive long: if the key is absent, the value is 0.
         */
        @SerializedName("socialIncomingCount")
        @Expose
        private long socialIncomingCount;
        @SerializedName("version")
        @Expose
        private long version;
        /**
         * String-typed flags. Gson's string reading also accepts a JSON true or a number and
         * stores its text, so true becomes "true".
         */
        @SerializedName("isHiddenComment")
        @Expose
        private String isHiddenComment;
        @SerializedName("useDefaultOpencomment")
        @Expose
        private String useDefaultOpencomment;
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("title")
        @Expose
        private String title;
        @SerializedName("channelKey")
        @Expose
        private String channelKey;
        @SerializedName("serviceKey")
        @Expose
        private String serviceKey;
        @SerializedName("publishKey")
        @Expose
        private String publishKey;
        @SerializedName("consumerId")
        @Expose
        private String consumerId;
        @SerializedName("path")
        @Expose
        private String path;
        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("coverImage")
        @Expose
        private String coverImage;
        @SerializedName("img")
        @Expose
        private String img;
        @SerializedName("serviceTemplate")
        @Expose
        private String serviceTemplate;
        /**
         * A boxed Boolean, so it stays null when the key is absent, unlike the primitive fields.
         */
        @SerializedName("isPublic")
        @Expose
        private Boolean isPublic;
        /**
         * The three time fields keep whatever integer the JSON gives. A fractional value such as
         * 1.5 makes Gson throw, and the whole conversion fails.
         */
        @SerializedName("regTime")
        @Expose
        private long regTime;
        @SerializedName("updateTime")
        @Expose
        private long updateTime;
        @SerializedName("publishTime")
        @Expose
        private long publishTime;
        /**
         * A nested object. It is null when the key is absent.
         */
        @SerializedName("meta")
        @Expose
        private Meta meta;
        @SerializedName("totalView")
        @Expose
        private long totalView;
        @SerializedName("recentView")
        @Expose
        private long recentView;
        @SerializedName("fbCommentCount")
        @Expose
        private long fbCommentCount;
        @SerializedName("viewCoverImage")
        @Expose
        private String viewCoverImage;
        /**
         * The list elements follow the same Object typing rules as filteredTags.
         */
        @SerializedName("summary")
        @Expose
        private List<Object> summary = null;
        @SerializedName("pcViewCoverImage")
        @Expose
        private String pcViewCoverImage;
        @SerializedName("useLatestOrderComment")
        @Expose
        private String useLatestOrderComment;
        @SerializedName("cp")
        @Expose
        private Object cp;
        @SerializedName("viewCoverVideo")
        @Expose
        private Object viewCoverVideo;
        @SerializedName("editor")
        @Expose
        private String editor;
        @SerializedName("titleRaw")
        @Expose
        private String titleRaw;

        /**
         * Each accessor below only reads or replaces its field, so calling a setter after parsing
         * changes nothing outside this object.
         */
        public long getVersion() {
            return version;
        }

        public void setVersion(long version) {
            this.version = version;
        }

        public long getRegTime() {
            return regTime;
        }

        public void setRegTime(long regTime) {
            this.regTime = regTime;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getChannelKey() {
            return channelKey;
        }

        public void setChannelKey(String channelKey) {
            this.channelKey = channelKey;
        }

        public String getServiceKey() {
            return serviceKey;
        }

        public void setServiceKey(String serviceKey) {
            this.serviceKey = serviceKey;
        }

        public String getPublishKey() {
            return publishKey;
        }

        public void setPublishKey(String publishKey) {
            this.publishKey = publishKey;
        }

        public String getConsumerId() {
            return consumerId;
        }

        public void setConsumerId(String consumerId) {
            this.consumerId = consumerId;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getCoverImage() {
            return coverImage;
        }

        public void setCoverImage(String coverImage) {
            this.coverImage = coverImage;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getServiceTemplate() {
            return serviceTemplate;
        }

        public void setServiceTemplate(String serviceTemplate) {
            this.serviceTemplate = serviceTemplate;
        }

        /**
         * Returns null when the key was absent, so unboxing the result into a boolean needs a null
         * check first.
         */
        public Boolean getIsPublic() {
            return isPublic;
        }

        public void setIsPublic(Boolean isPublic) {
            this.isPublic = isPublic;
        }

        public long getPublishTime() {
            return publishTime;
        }

        public void setPublishTime(long publishTime) {
            this.publishTime = publishTime;
        }

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        /**
         * The runtime type depends on the JSON that was received, so callers need to check it with
         * instanceof before casting.
         */
        public Object getFilteredTags() {
            return filteredTags;
        }

        public void setFilteredTags(Object filteredTags) {
            this.filteredTags = filteredTags;
        }

        public List<String> getBizKeywords() {
            return bizKeywords;
        }

        public void setBizKeywords(List<String> bizKeywords) {
            this.bizKeywords = bizKeywords;
        }

        public Object getTotalShareCount() {
            return totalShareCount;
        }

        public void setTotalShareCount(Object totalShareCount) {
            this.totalShareCount = totalShareCount;
        }

        public Object getShareClickCount() {
            return shareClickCount;
        }

        public void setShareClickCount(Object shareClickCount) {
            this.shareClickCount = shareClickCount;
        }

        public long getSocialIncomingCount() {
            return socialIncomingCount;
        }

        public void setSocialIncomingCount(long socialIncomingCount) {
            this.socialIncomingCount = socialIncomingCount;
        }

        /**
         * Returns null when the entry had no "meta" object.
         */
        public Meta getMeta() {
            return meta;
        }

        public void setMeta(Meta meta) {
            this.meta = meta;
        }

        public long getTotalView() {
            return totalView;
        }

        public void setTotalView(long totalView) {
            this.totalView = totalView;
        }

        public long getRecentView() {
            return recentView;
        }

        public void setRecentView(long recentView) {
            this.recentView = recentView;
        }

        public long getFbCommentCount() {
            return fbCommentCount;
        }

        public void setFbCommentCount(long fbCommentCount) {
            this.fbCommentCount = fbCommentCount;
        }

        public String getIsHiddenComment() {
            return isHiddenComment;
        }

        public void setIsHiddenComment(String isHiddenComment) {
            this.isHiddenComment = isHiddenComment;
        }

        public String getUseDefaultOpencomment() {
            return useDefaultOpencomment;
        }

        public void setUseDefaultOpencomment(String useDefaultOpencomment) {
            this.useDefaultOpencomment = useDefaultOpencomment;
        }

        public String getViewCoverImage() {
            return viewCoverImage;
        }

        public void setViewCoverImage(String viewCoverImage) {
            this.viewCoverImage = viewCoverImage;
        }

        public String getPcViewCoverImage() {
            return pcViewCoverImage;
        }

        public void setPcViewCoverImage(String pcViewCoverImage) {
            this.pcViewCoverImage = pcViewCoverImage;
        }

        public String getUseLatestOrderComment() {
            return useLatestOrderComment;
        }

        public void setUseLatestOrderComment(String useLatestOrderComment) {
            this.useLatestOrderComment = useLatestOrderComment;
        }

        public Object getCp() {
            return cp;
        }

        public void setCp(Object cp) {
            this.cp = cp;
        }

        public Object getViewCoverVideo() {
            return viewCoverVideo;
        }

        public void setViewCoverVideo(Object viewCoverVideo) {
            this.viewCoverVideo = viewCoverVideo;
        }

        /**
         * The elements may be maps, lists, Doubles, Strings or Booleans, depending on the JSON.
         */
        public List<Object> getSummary() {
            return summary;
        }

        public void setSummary(List<Object> summary) {
            this.summary = summary;
        }

        public String getEditor() {
            return editor;
        }

        public void setEditor(String editor) {
            this.editor = editor;
        }

        public String getTitleRaw() {
            return titleRaw;
        }

        public void setTitleRaw(String titleRaw) {
            this.titleRaw = titleRaw;
        }

    }

    /**
     * Holds the single value stored under the JSON key "_tromm".
     */
    public class Meta {

        @SerializedName("_tromm")
        @Expose
        private String tromm;

        public String getTromm() {
            return tromm;
        }

        public void setTromm(String tromm) {
            this.tromm = tromm;
        }

    }

    /**
     * The status block of the response. Its code is 0 and its name is null when the keys are
     * absent.
     */
    public class Status {

        /**
         * A primitive long: a fractional JSON value makes Gson throw instead of rounding.
         */
        @SerializedName("code")
        @Expose
        private long code;
        @SerializedName("name")
        @Expose
        private String name;

        public long getCode() {
            return code;
        }

        public void setCode(long code) {
            this.code = code;
        }

        /**
         * Returns the text exactly as received, or null if it was absent.
         */
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }
}
