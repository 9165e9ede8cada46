/*
 * Stand-in for the DCloud ad SDK (ad service): the ad slot a drama page is asked for. Not the
 * real SDK.
 */
package io.dcloud.sdk.core.entry;

public class DCloudAOLSlot {
    private final String adpid;
    private final String userId;
    private final String extra;
    private final DramaConfig dramaConfig;

    private DCloudAOLSlot(Builder builder) {
        adpid = builder.adpid;
        userId = builder.userId;
        extra = builder.extra;
        dramaConfig = builder.dramaConfig;
    }

    public String getAdpid() {
        return adpid;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return extra;
    }

    public DramaConfig getDramaConfig() {
        return dramaConfig;
    }

    public static class Builder {
        private String adpid;
        private String userId;
        private String extra;
        private DramaConfig dramaConfig = new DramaConfig();

        public Builder adpid(String adpid) {
            this.adpid = adpid;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder extra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setDramaConfig(DramaConfig dramaConfig) {
            this.dramaConfig = dramaConfig;
            return this;
        }

        public DCloudAOLSlot build() {
            return new DCloudAOLSlot(this);
        }
    }

    /** Episodes free to watch, and episodes one ad unlocks. */
    public static class DramaConfig {
        private int freeCount = 1;
        private int lockCount = 1;

        public int getFreeCount() {
            return freeCount;
        }

        public void setFreeCount(int freeCount) {
            this.freeCount = freeCount;
        }

        public int getLockCount() {
            return lockCount;
        }

        public void setLockCount(int lockCount) {
            this.lockCount = lockCount;
        }
    }
}
