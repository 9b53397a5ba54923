package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.gateway.SPSacTag;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 网关 TLV 消息的读写，整数均为大端 int32，与 relay/SPDataHelper 的帧一致：
 * <pre>
 * [tag][len = 头部 8 字节之后的字节数][字段 ...]
 * 字符串字段: [字节数][UTF-8 字节，补 0 到 4 字节对齐]
 * ticket 字段: 定长 TICKETLEN(32) 字节
 * </pre>
 * 写: wrap(buf).setTag(t).beginBuild(); put...; finishBuild(); buffer() 返回已 flip 的数据。
 * 读: wrap(body) 后按顺序 getInt()/getStr()。
 */
public class SacMsg {
    private final ByteBuffer mBuffer;
    private int mTag;
    private int mStart;

    private SacMsg(ByteBuffer buffer) {
        mBuffer = buffer;
        mBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    public static SacMsg wrap(ByteBuffer buffer) {
        return new SacMsg(buffer);
    }

    public SacMsg setTag(int tag) {
        mTag = tag;
        return this;
    }

    public void beginBuild() {
        mStart = mBuffer.position();
        mBuffer.putInt(mTag);
        // 长度在 finishBuild 时回填
        mBuffer.putInt(0);
    }

    public void putStr(String s) {
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        mBuffer.putInt(bytes.length);
        mBuffer.put(bytes);
        for (int pad = padding(bytes.length); pad > 0; pad--) {
            mBuffer.put((byte) 0);
        }
    }

    /**
     * 不足 32 字节补 0，超出部分截掉；null 写 32 个 0。
     */
    public void putTicket(byte[] ticket) {
        byte[] fixed = new byte[SPSacTag.TICKETLEN];
        if (ticket != null) {
            System.arraycopy(ticket, 0, fixed, 0, Math.min(ticket.length, fixed.length));
        }
        mBuffer.put(fixed);
    }

    public void finishBuild() {
        mBuffer.putInt(mStart + 4, mBuffer.position() - mStart - 8);
        mBuffer.flip();
    }

    public ByteBuffer buffer() {
        return mBuffer;
    }

    public int getInt() {
        return mBuffer.getInt();
    }

    public String getStr() {
        int len = mBuffer.getInt();
        byte[] bytes = new byte[len];
        mBuffer.get(bytes);
        mBuffer.position(mBuffer.position() + Math.min(padding(len), mBuffer.remaining()));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int padding(int len) {
        return (4 - len % 4) % 4;
    }
}
