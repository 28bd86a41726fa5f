/*
 * Builds outgoing binary messages and parses incoming ones over a little-endian ByteBuffer, with a
 * two-byte total-length header at offset 0. The constructor allocates the buffer and reserves that
 * header, the write methods append fields, and toPacketBytes stamps the header and copies the
 * message out. For reading, wrap loads received bytes and consumes the header, after which the
 * read methods must be called in the same order and with the same types the writer used. Strings
 * and byte arrays carry a short length prefix; blobs and arrays carry an int one.
 */
package com.baidu.rtc.model;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 消息主体
 */
public class PacketBuffer {
    public static final int BUFFER_SIZE = 8192;
    private ByteBuffer buffer;

    //set buffer
    public void setBuffer(ByteBuffer buffer) {
        // The given buffer is used as is: neither its position nor its byte order is reset, so it
        // must already be positioned and set to little-endian for the read and write methods to
        // match this format.
        this.buffer = buffer;
    }

    //convert Packet&Buffer to Bytes
    public byte[] toPacketBytes() {
        // The write position is the message length including the two header bytes; for example,
        // the header plus an int and a long leaves position 14, so 14 is stored at offset 0 and 14
        // bytes are copied. Afterwards the position is back at 14, so later writes keep appending.
        short bytesLength = (short) buffer.position();
        //buffer[0]确认有效字节长度（包括自身）
        buffer.putShort(0, bytesLength);
        byte[] packetBytes = new byte[bytesLength];
        ((Buffer) buffer).position(0);
        buffer.get(packetBytes);
        return packetBytes;
    }

    //写入流
    public void writeBoolean(Boolean value) {
        byte b = value ? (byte) 1 : (byte) 0;
        buffer.put(b);
    }

    /**
     * The int length prefix pairs with readBlob, not readBytes, which expects a short prefix.
     */
    public void writeBlob(byte[] bytes) {
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    public void writeByte(byte b) {
        buffer.put(b);
    }

    public void writeBytes(byte[] bytes) {
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }

    public void writeDouble(double d) {
        buffer.putDouble(d);
    }

    public void writeInt(int i) {
        buffer.putInt(i);
    }

    public void writeLong(long l) {
        buffer.putLong(l);
    }

    public void writeShort(short s) {
        buffer.putShort(s);
    }

    /**
     * A null string is written the same as an empty one (length 0). Bytes are encoded as UTF-8,
     * matching readString.
     */
    public void writeString(String s) {
        if (s == null) {
            buffer.putShort((short) 0);
        } else {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            buffer.putShort((short) bytes.length);
            if (bytes.length > 0) {
                buffer.put(bytes);
            }
        }
    }

    public void writeStringList(ArrayList<String> s) {
        if (s == null) {
            writeShort((short) 0);
            return;
        }
        int count = s.size();
        writeShort((short) count);
        for (int i = 0; i < count; i++) {
            // Each element goes through writeBytes, so a short length precedes its UTF-8 bytes and
            // readString or readBytes can read it back; the element count is a short as well.
            writeBytes(s.get(i).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A null array writes count 0, which readIntArray reads back as an empty array.
     */
    public void writeIntArray(int[] num) {
        if (num == null) {
            writeInt(0);
            return;
        }
        int count = num.length;
        writeInt(count);
        for (int i = 0; i < count; i++) {
            writeInt(num[i]);
        }
    }

    public void writeIntegerArray(Integer[] num) {
        if (num == null) {
            writeInt(0);
            return;
        }
        int count = num.length;
        writeInt(count);
        for (int i = 0; i < count; i++) {
            writeInt(num[i]);
        }
    }

    /**
     * Unlike writeStringList, the count here is an int, which matches readShortArray.
     */
    public void writeShortArray(short[] s) {
        if (s == null) {
            writeInt(0);
        } else {
            int count = s.length;
            writeInt(count);
            for (int i = 0; i < count; i++) {
                writeShort(s[i]);
            }
        }
    }

    //读取流
    public long readLong() {
        return buffer.getLong();
    }

    public byte readByte() {
        return buffer.get();
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public String readString() {
        String ret = "";
        short readLen = buffer.getShort();
        // A zero or negative length yields an empty string without reading any more bytes.
        if (readLen > 0) {
            byte[] bytes = new byte[readLen];
            buffer.get(bytes);
            try {
                ret = new String(bytes,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Same short-prefixed layout as readString, but decoded as ISO-8859-1, one character per byte.
     */
    public String readLatin1String() {
        String ret = "";
        short readLen = buffer.getShort();
        if (readLen > 0) {
            byte[] bytes = new byte[readLen];
            buffer.get(bytes);
            try {
                ret = new String(bytes,"ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public byte[] readBytes() {
        short readLen = buffer.getShort();
        if (readLen > 0) {
            byte[] bytes = new byte[readLen];
            buffer.get(bytes);
            return bytes;
        }
        // A zero or negative length returns an empty array here, while readBlob returns null in
        // that case.
        return new byte[0];
    }

    public byte[] readBlob() {
        int readLen = buffer.getInt();
        if (readLen > 0) {
            // Checked before allocating, so a corrupt length larger than the bytes left throws
            // instead of allocating a huge array.
            if (readLen > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] bytes = new byte[readLen];
            buffer.get(bytes);
            return bytes;
        }
        return null;
    }

    /**
     * Any byte other than 1 reads as false.
     */
    public Boolean readBoolean() {
        return buffer.get() == (byte) 1;
    }

    public int[] readIntArray() {
        int length = readInt();
        // Guards the allocation: a count of 3 needs at least 12 bytes remaining, otherwise it
        // throws before reading any element.
        if (length > buffer.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = readInt();
        }
        return array;
    }

    public short[] readShortArray() {
        int length = readInt();
        if (length > buffer.remaining() / 2) {
            throw new BufferUnderflowException();
        }
        short[] array = new short[length];
        for (int i = 0; i < length; i++) {
            array[i] = readShort();
        }
        return array;
    }

    /**
     * Consumes everything from the current position to the limit, leaving nothing more to read.
     */
    public byte[] readRemaining() {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    public PacketBuffer() {
        this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
        // All multi-byte fields, the header included, use this byte order.
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        //预留2byte存储消息的有效字节数量
        ((Buffer) buffer).position(2);
    }

    public void wrap(byte[] data) {
        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Consumes the two-byte length header so the next read starts at the first field.
        readShort();
    }

    /**
     * Jumps to absolute offset 10 no matter what has been read so far.
     */
    public void seekToBody() {
        ((Buffer) buffer).position(10);
    }

    public void replaceBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() { return buffer; }
}
