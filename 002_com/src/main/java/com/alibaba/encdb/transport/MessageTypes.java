package com.alibaba.encdb.transport;

/**
 * Numeric message type codes; the values are wire identifiers, so they must not be renumbered.
 */
public final class MessageTypes {
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_16 = 16;
    public static final int TYPE_17 = 17;
    public static final int TYPE_18 = 18;
    public static final int TYPE_19 = 19;
    public static final int TYPE_20 = 20;
    public static final int TYPE_21 = 21;
    public static final int TYPE_22 = 22;
    public static final int TYPE_23 = 23;
    public static final int TYPE_48 = 48;
    public static final int TYPE_49 = 49;
    public static final int TYPE_50 = 50;
    public static final int TYPE_51 = 51;
    public static final int TYPE_80 = 80;
    public static final int TYPE_81 = 81;
    public static final int TYPE_82 = 82;
    public static final int TYPE_83 = 83;
    public static final int TYPE_84 = 84;
    public static final int TYPE_85 = 85;
    public static final int TYPE_86 = 86;
    public static final int TYPE_87 = 87;
    public static final int TYPE_88 = 88;
    public static final int TYPE_89 = 89;
    public static final int TYPE_90 = 90;
    public static final int TYPE_112 = 112;
    public static final int TYPE_113 = 113;
    public static final int TYPE_114 = 114;
    public static final int TYPE_115 = 115;
    public static final int TYPE_144 = 144;
    public static final int TYPE_145 = 145;
    public static final int TYPE_160 = 160;
}
