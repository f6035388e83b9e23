package com.ralnolin.bean;

import java.util.List;

/**
 * 全局配置. Filled by Gson from the config reply, which is also kept as JSON in the preferences
 * (DB.saveConfig) and read back the same way. A missing key leaves false, null or empty.
 */
public class Config {

    /** id of the customer-service shop that "contact us" opens a chat with */
    private String systemId;

    /** 是否开放评论入口 */
    private boolean open_comment;

    /** 是否显示启动页 */
    private boolean show_start_screen;
    private List<Start_screensEntity> start_screens;

    /** 订单完成后是否弹出分享领红包 */
    private boolean shareOrder2;
    private SharedOrder2DataEntity sharedOrder2Data;

    /**
     * The server's answer whether this client already runs the newest version. A separate key
     * from latestVersion, the newest version's name.
     */
    private boolean isLatestVersion;
    private String latestVersion;
    /** 是否强制升级 */
    private boolean forceUpgrade;
    private String upgradeContent;
    /** address of the new package, downloaded by UpdataService */
    private String downloadUrl;

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public boolean isOpen_comment() {
        return open_comment;
    }

    public boolean isShow_start_screen() {
        return show_start_screen;
    }

    public List<Start_screensEntity> getStart_screens() {
        return start_screens;
    }

    public boolean isShareOrder2() {
        return shareOrder2;
    }

    public SharedOrder2DataEntity getSharedOrder2Data() {
        return sharedOrder2Data;
    }

    public boolean isLatestVersion() {
        return isLatestVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public String getUpgradeContent() {
        return upgradeContent;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * 启动页. type tells how target is read: "webpage" (target is a URL) or "service" (target is
     * a service id).
     */
    public static class Start_screensEntity {

        private String type;
        private String imgUrl;
        private String target;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public String getTarget() {
            return target;
        }
    }

    /**
     * 订单完成分享领红包: what the share carries. shareUrl gets "?userId=..&orderId=.." appended.
     */
    public static class SharedOrder2DataEntity {

        private String shareTitle;
        private String shareContent;
        private String shareIcon;
        private String shareUrl;

        public String getShareTitle() {
            return shareTitle;
        }

        public String getShareContent() {
            return shareContent;
        }

        public String getShareIcon() {
            return shareIcon;
        }

        public String getShareUrl() {
            return shareUrl;
        }
    }
}
