/*
 * Adds 256 one-byte fields to whatever CounterHeader declares, which enlarges every subclass
 * instance by that much. Nothing in the shown code reads or writes these fields, so they only take
 * up space. On HotSpot, superclass fields are laid out before subclass fields. The block therefore
 * sits between CounterHeader's fields and fields declared lower down, such as CounterState's
 * volatile counters.
 */
package com.alibaba.encdb.benchmark;

import com.alibaba.encdb.concurrent.CounterHeader;

/**
 * The class is public, so code outside the package can extend it. The pad fields are
 * package-private, so only classes in com.alibaba.encdb.benchmark can name them directly.
 */
public class PaddedCounterBase extends CounterHeader {

    /**
     * The padding runs from padByte0 to padByte255, which is 256 fields of one byte each, all
     * starting at zero. Removing or renaming any of them shrinks the gap between the superclass
     * fields and the subclass fields.
     */
    byte padByte0;

    byte padByte1;

    byte padByte2;

    byte padByte3;

    byte padByte4;

    byte padByte5;

    byte padByte6;

    byte padByte7;

    byte padByte8;

    byte padByte9;

    byte padByte10;

    byte padByte11;

    byte padByte12;

    byte padByte13;

    byte padByte14;

    byte padByte15;

    byte padByte16;

    byte padByte17;

    byte padByte18;

    byte padByte19;

    byte padByte20;

    byte padByte21;

    byte padByte22;

    byte padByte23;

    byte padByte24;

    byte padByte25;

    byte padByte26;

    byte padByte27;

    byte padByte28;

    byte padByte29;

    byte padByte30;

    byte padByte31;

    byte padByte32;

    byte padByte33;

    byte padByte34;

    byte padByte35;

    byte padByte36;

    byte padByte37;

    byte padByte38;

    byte padByte39;

    byte padByte40;

    byte padByte41;

    byte padByte42;

    byte padByte43;

    byte padByte44;

    byte padByte45;

    byte padByte46;

    byte padByte47;

    byte padByte48;

    byte padByte49;

    byte padByte50;

    byte padByte51;

    byte padByte52;

    byte padByte53;

    byte padByte54;

    byte padByte55;

    byte padByte56;

    byte padByte57;

    byte padByte58;

    byte padByte59;

    byte padByte60;

    byte padByte61;

    byte padByte62;

    /**
     * padByte0 through padByte63 give the first 64 bytes, the size of one common cache line.
     */
    byte padByte63;

    byte padByte64;

    byte padByte65;

    byte padByte66;

    byte padByte67;

    byte padByte68;

    byte padByte69;

    byte padByte70;

    byte padByte71;

    byte padByte72;

    byte padByte73;

    byte padByte74;

    byte padByte75;

    byte padByte76;

    byte padByte77;

    byte padByte78;

    byte padByte79;

    byte padByte80;

    byte padByte81;

    byte padByte82;

    byte padByte83;

    byte padByte84;

    byte padByte85;

    byte padByte86;

    byte padByte87;

    byte padByte88;

    byte padByte89;

    byte padByte90;

    byte padByte91;

    byte padByte92;

    byte padByte93;

    byte padByte94;

    byte padByte95;

    byte padByte96;

    byte padByte97;

    byte padByte98;

    byte padByte99;

    byte padByte100;

    byte padByte101;

    byte padByte102;

    byte padByte103;

    byte padByte104;

    byte padByte105;

    byte padByte106;

    byte padByte107;

    byte padByte108;

    byte padByte109;

    byte padByte110;

    byte padByte111;

    byte padByte112;

    byte padByte113;

    byte padByte114;

    byte padByte115;

    byte padByte116;

    byte padByte117;

    byte padByte118;

    byte padByte119;

    byte padByte120;

    byte padByte121;

    byte padByte122;

    byte padByte123;

    byte padByte124;

    byte padByte125;

    byte padByte126;

    /**
     * The count reaches 128 bytes here, which is two 64-byte lines.
     */
    byte padByte127;

    byte padByte128;

    byte padByte129;

    byte padByte130;

    byte padByte131;

    byte padByte132;

    byte padByte133;

    byte padByte134;

    byte padByte135;

    byte padByte136;

    byte padByte137;

    byte padByte138;

    byte padByte139;

    byte padByte140;

    byte padByte141;

    byte padByte142;

    byte padByte143;

    byte padByte144;

    byte padByte145;

    byte padByte146;

    byte padByte147;

    byte padByte148;

    byte padByte149;

    byte padByte150;

    byte padByte151;

    byte padByte152;

    byte padByte153;

    byte padByte154;

    byte padByte155;

    byte padByte156;

    byte padByte157;

    byte padByte158;

    byte padByte159;

    byte padByte160;

    byte padByte161;

    byte padByte162;

    byte padByte163;

    byte padByte164;

    byte padByte165;

    byte padByte166;

    byte padByte167;

    byte padByte168;

    byte padByte169;

    byte padByte170;

    byte padByte171;

    byte padByte172;

    byte padByte173;

    byte padByte174;

    byte padByte175;

    byte padByte176;

    byte padByte177;

    byte padByte178;

    byte padByte179;

    byte padByte180;

    byte padByte181;

    byte padByte182;

    byte padByte183;

    byte padByte184;

    byte padByte185;

    byte padByte186;

    byte padByte187;

    byte padByte188;

    byte padByte189;

    byte padByte190;

    /**
     * The count reaches 192 bytes here, which is three 64-byte lines.
     */
    byte padByte191;

    byte padByte192;

    byte padByte193;

    byte padByte194;

    byte padByte195;

    byte padByte196;

    byte padByte197;

    byte padByte198;

    byte padByte199;

    byte padByte200;

    byte padByte201;

    byte padByte202;

    byte padByte203;

    byte padByte204;

    byte padByte205;

    byte padByte206;

    byte padByte207;

    byte padByte208;

    byte padByte209;

    byte padByte210;

    byte padByte211;

    byte padByte212;

    byte padByte213;

    byte padByte214;

    byte padByte215;

    byte padByte216;

    byte padByte217;

    byte padByte218;

    byte padByte219;

    byte padByte220;

    byte padByte221;

    byte padByte222;

    byte padByte223;

    byte padByte224;

    byte padByte225;

    byte padByte226;

    byte padByte227;

    byte padByte228;

    byte padByte229;

    byte padByte230;

    byte padByte231;

    byte padByte232;

    byte padByte233;

    byte padByte234;

    byte padByte235;

    byte padByte236;

    byte padByte237;

    byte padByte238;

    byte padByte239;

    byte padByte240;

    byte padByte241;

    byte padByte242;

    byte padByte243;

    byte padByte244;

    byte padByte245;

    byte padByte246;

    byte padByte247;

    byte padByte248;

    byte padByte249;

    byte padByte250;

    byte padByte251;

    byte padByte252;

    byte padByte253;

    byte padByte254;

    /**
     * This is the last field, bringing the total to 256 bytes, which is four full 64-byte lines.
     * With that gap, a field just before the block and a field just after it cannot share any one
     * 64-byte line. Adding fields above or below leaves the gap as it is, while deleting pads
     * narrows it.
     */
    byte padByte255;

}
