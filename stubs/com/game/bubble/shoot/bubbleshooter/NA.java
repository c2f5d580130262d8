/*
 * Absolute get and put leave both buffers' positions as they were, and the copy length is reread
 * from params on every pass.
 */
package com.game.bubble.shoot.bubbleshooter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Stand-in for the native library that transforms the leading bytes of each asset. The assets
 * here are plain, so n2 and n4 hand the first params[lengthIndex] bytes of inputBuffer through to
 * outputBuffer unchanged. No cipher and no decoder.
 */
public class NA {
    public static MA activity;
    public static ByteBuffer inputBuffer;
    public static ByteBuffer outputBuffer;
    public static IntBuffer params;
    public static int lengthIndex = 0;

    /**
     * Buffers for at most 512 bytes, the most a level file brings.
     */
    public static void init() {
        inputBuffer = ByteBuffer.allocateDirect(512);
        outputBuffer = ByteBuffer.allocateDirect(512);
        params = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    /** Level files. */
    public static void n2() {
        handThrough();
    }

    /** Bitmaps. */
    public static void n4() {
        handThrough();
    }

    static void handThrough() {
        for (int i = 0; i < params.get(lengthIndex); i++) {
            outputBuffer.put(i, inputBuffer.get(i));
        }
    }
}
