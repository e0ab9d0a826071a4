package com.solvanor.android.jipc.omx.enums;

/**
 * Standard OpenMAX IL 1.1.2 indices (OMX_INDEXTYPE), grouped as the IL groups them.
 */
public final class OmxIndex {

    private OmxIndex() {
    }

    public static final class Port {
        public static final int OMX_IndexPortStartUnused = 0x02000000;
        public static final int OMX_IndexParamPortDefinition = OMX_IndexPortStartUnused + 1;

        private Port() {
        }
    }

    public static final class Video {
        public static final int OMX_IndexVideoStartUnused = 0x06000000;
        public static final int OMX_IndexParamVideoPortFormat = OMX_IndexVideoStartUnused + 0x01;
        public static final int OMX_IndexParamVideoBitrate = OMX_IndexVideoStartUnused + 0x04;
        public static final int OMX_IndexConfigVideoBitrate = OMX_IndexVideoStartUnused + 0x11;
        public static final int OMX_IndexConfigVideoFramerate = OMX_IndexVideoStartUnused + 0x12;
        public static final int OMX_IndexConfigVideoIntraVOPRefresh = OMX_IndexVideoStartUnused + 0x13;

        private Video() {
        }
    }
}
