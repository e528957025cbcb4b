/*
 * Serializes primitive values and length-prefixed strings into a growable write buffer, and reads
 * them back from a separate buffer set by fromBytes. Reads never see the write buffer, so written
 * data can be read only after its bytes are passed to fromBytes.
 */
package com.quavotro.lib.utils.core;

import java.nio.ByteBuffer;

public class Bytes {

  protected ByteBuffer byteBufferContent;
  protected ByteBuffer byteBufferTotal;


  /**
   * Grows the write buffer by exactly the requested size and copies the old array in, which leaves
   * the position at the old length. For example, if writeInt left 4 bytes, writeByte makes a
   * 5-byte buffer with position 4.
   */
  private void extendByteBuffer(int numBytesToAdd) {
    if (byteBufferContent == null) {
      byteBufferContent = ByteBuffer.allocate(numBytesToAdd);
    } else {
      byte[] arrayOrigin = byteBufferContent.array();
      byteBufferContent = ByteBuffer.allocate(arrayOrigin.length + numBytesToAdd);
      byteBufferContent.put(arrayOrigin);
    }
  }


  public void fromBytes(byte[] bytes) {
    byteBufferTotal = ByteBuffer.wrap(bytes);
  }

  public ByteBuffer getByteBufferContent() {
    return byteBufferContent;
  }

  public ByteBuffer getByteBufferTotal() {
    return byteBufferTotal;
  }

  /**
   * Requires at least one earlier write, because the write buffer is only created by the first
   * write.
   */
  public int getCurrentDataSize() {
    return byteBufferContent.position();
  }

  public byte readByte() {
    return byteBufferTotal.get();
  }

  public byte[] readBytes(int numBytes) {
    byte[] result = new byte[numBytes];
    byteBufferTotal.get(result);
    return result;
  }

  public float readFloat() {
    return byteBufferTotal.getFloat();
  }

  public int readInt() {
    return byteBufferTotal.getInt();
  }

  public long readLong() {
    return byteBufferTotal.getLong();
  }

  public String readString() {
    int numBytes = byteBufferTotal.getInt();
    byte[] bytes = readBytes(numBytes);
    return new String(bytes);
  }


  public void writeByte(byte value) {
    extendByteBuffer(1);
    byteBufferContent.put(value);
  }

  public void writeBytes(byte[] bytes) {
    extendByteBuffer(bytes.length);
    byteBufferContent.put(bytes);
  }

  public void writeFloat(float value) {
    extendByteBuffer(Float.BYTES);
    byteBufferContent.putFloat(value);
  }

  public void writeInt(int value) {
    extendByteBuffer(Integer.BYTES);
    byteBufferContent.putInt(value);
  }

  public void writeLong(long value) {
    extendByteBuffer(Long.BYTES);
    byteBufferContent.putLong(value);
  }

  /**
   * Writes a 4-byte big-endian length and then the bytes in the platform default charset, so "abc"
   * takes 7 bytes; readString reads the same layout.
   */
  public void writeString(String value) {
    byte[] bytes = value.getBytes();
    extendByteBuffer(bytes.length + Integer.BYTES);
    byteBufferContent.putInt(bytes.length);
    byteBufferContent.put(bytes);
  }
}
