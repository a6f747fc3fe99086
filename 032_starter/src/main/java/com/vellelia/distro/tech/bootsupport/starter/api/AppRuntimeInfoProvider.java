/*
 * Contract for a source of runtime information. getInfo returns an Info holder carrying free-form
 * extra text and an environment-dirty flag, and getEnvDirtyFlag exposes the flag alone.
 * AppServerInfoService copies both Info fields into its server report.
 */
package com.vellelia.distro.tech.bootsupport.starter.api;

public interface AppRuntimeInfoProvider {

    Info getInfo();

    /**
     * 环境是否为脏
     *
     * @return 如果  true，表示环境包含脏数据
     */
    Boolean getEnvDirtyFlag();

    /**
     * Mutable holder whose fields stay null until set; the flag is a boxed Boolean, so "not
     * reported" stays distinct from false.
     */
    class Info {

        // 额外运行时信息
        private String externalInfo;

        // 环境脏数据标记
        private Boolean envDirtyFlag;

        public String getExternalInfo() {
            return externalInfo;
        }

        public void setExternalInfo(String externalInfo) {
            this.externalInfo = externalInfo;
        }

        public Boolean getEnvDirtyFlag() {
            return envDirtyFlag;
        }

        public void setEnvDirtyFlag(Boolean envDirtyFlag) {
            this.envDirtyFlag = envDirtyFlag;
        }

        @Override
        public String toString() {
            return "Info{" +
                    "externalInfo='" + externalInfo + '\'' +
                    ", envDirtyFlag=" + envDirtyFlag +
                    '}';
        }
    }
}
