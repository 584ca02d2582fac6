package jcuda;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for JCuda's Pointer on a machine without a GPU: "device memory" is a heap buffer kept
 * under a fresh non-zero address, and host pointers wrap a float[], a direct ByteBuffer or an
 * array of pointers. The methods after withByteOffset are this stand-in's own helpers for the
 * other stand-in classes, not JCuda API.
 */
public class Pointer {

    private static final TreeMap<Long, Pointer> DEVICE_MEMORY = new TreeMap<>();
    private static long nextAddress = 0x10000;

    private float[] floats;
    private ByteBuffer bytes;
    private Pointer[] pointers;
    private long address;
    private long byteOffset;

    public Pointer() {
    }

    public static Pointer to(float[] values) {
        Pointer pointer = new Pointer();
        pointer.floats = values;
        return pointer;
    }

    public static Pointer to(Buffer buffer) {
        Pointer pointer = new Pointer();
        pointer.bytes = (ByteBuffer) buffer;
        return pointer;
    }

    public static Pointer to(Pointer... pointers) {
        Pointer pointer = new Pointer();
        pointer.pointers = pointers;
        return pointer;
    }

    public Pointer withByteOffset(long byteOffset) {
        Pointer pointer = new Pointer();
        pointer.floats = floats;
        pointer.bytes = bytes;
        pointer.pointers = pointers;
        pointer.address = address;
        pointer.byteOffset = this.byteOffset + byteOffset;
        return pointer;
    }

    /** Gives this pointer fresh zeroed device memory at a fresh address (cudaMalloc). */
    public void allocateDevice(long size) {
        bytes = ByteBuffer.allocate((int) size).order(ByteOrder.nativeOrder());
        address = nextAddress;
        nextAddress += (size + 0x100) & ~0xFFL;
        DEVICE_MEMORY.put(address, this);
    }

    /** Releases the device memory (cudaFree). */
    public void freeDevice() {
        DEVICE_MEMORY.remove(address);
        bytes = null;
        address = 0;
    }

    /** The index-th float after this pointer. */
    public float getFloat(long index) {
        long byteIndex = byteOffset + index * Sizeof.FLOAT;
        return floats != null ? floats[(int) (byteIndex / Sizeof.FLOAT)] : bytes.getFloat((int) byteIndex);
    }

    public void setFloat(long index, float value) {
        long byteIndex = byteOffset + index * Sizeof.FLOAT;
        if (floats != null) {
            floats[(int) (byteIndex / Sizeof.FLOAT)] = value;
        } else {
            bytes.putFloat((int) byteIndex, value);
        }
    }

    /** Follows the index-th 8-byte device address stored after this pointer to its memory. */
    public Pointer getPointer(long index) {
        long target = bytes.getLong((int) (byteOffset + index * Sizeof.POINTER));
        Map.Entry<Long, Pointer> memory = DEVICE_MEMORY.floorEntry(target);
        return memory.getValue().withByteOffset(target - memory.getKey());
    }

    /** Copies size bytes from source (cudaMemcpy): floats, or a pointer array's device addresses. */
    public void copyFrom(Pointer source, long size) {
        if (source.pointers != null) {
            for (int i = 0; i < size / Sizeof.POINTER; i++) {
                Pointer device = source.pointers[i];
                bytes.putLong((int) (byteOffset + (long) i * Sizeof.POINTER), device.address + device.byteOffset);
            }
        } else {
            for (long i = 0; i < size / Sizeof.FLOAT; i++) {
                setFloat(i, source.getFloat(i));
            }
        }
    }

    /** Sets size bytes of device memory to value (cudaMemset). */
    public void fill(int value, long size) {
        for (long i = 0; i < size; i++) {
            bytes.put((int) (byteOffset + i), (byte) value);
        }
    }
}
