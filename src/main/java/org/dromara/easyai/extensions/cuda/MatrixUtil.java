package org.dromara.easyai.extensions.cuda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

import org.dromara.easyai.matrixTools.Matrix;

/**
 * Host-side array helpers for CudaFp32Util and CudaMatrixImpl: layouts, padding, batching and debug
 * prints. getCudaMatrix arrays are column-major; the softmax paths work row-major.
 */
public class MatrixUtil {

    /** M·N floats, each value. */
    public static float[] makeFp32Array(int M, int N, float value) {
        float[] array = new float[M * N];
        Arrays.fill(array, value);
        return array;
    }

    /** The N×N identity matrix, column-major. */
    public static float[] makeFp32UnitColumnMajorArray(int N) {
        float[] array = new float[N * N];
        for (int i = 0; i < N; i++) {
            array[i * N + i] = 1.0f;
        }
        return array;
    }

    /** The slot stride for a matrix of size floats: size rounded up to a multiple of 8, e.g. 6 gives 8. */
    public static long alignSize(long size) {
        return (size + 7) / 8 * 8;
    }

    /** The list cut into consecutive chunks of batchSize, the last one possibly shorter. */
    public static <T> List<List<T>> splitList(List<T> list, int batchSize) {
        List<List<T>> chunks = new ArrayList<>();
        for (int start = 0; start < list.size(); start += batchSize) {
            chunks.add(list.subList(start, Math.min(start + batchSize, list.size())));
        }
        return chunks;
    }

    /** a's elements row by row. */
    public static float[] toRowMajorArray(Matrix a) {
        return transpose(a.getCudaMatrix(), a.getY(), a.getX());
    }

    /** Stores a row-major array of a's shape into a. */
    public static void setRowMajorArray(Matrix a, float[] rowMajor) {
        setColumnMajorArray(a, transpose(rowMajor, a.getX(), a.getY()));
    }

    /** A new x×y matrix holding a row-major array. */
    public static Matrix rowMajorArrayToMatrix(float[] rowMajor, int x, int y) {
        Matrix matrix = new Matrix(x, y);
        setRowMajorArray(matrix, rowMajor);
        return matrix;
    }

    public static void setColumnMajorArray(Matrix a, float[] columnMajor) {
        a.setCudaMatrix(columnMajor, a.getX(), a.getY());
    }

    /** Prints each matrix of the list, column-major as it goes to the device. */
    public static void print(String title, String name, List<Matrix> list) {
        for (int i = 0; i < list.size(); i++) {
            System.out.println(title + " " + name + "[" + i + "]: " + Arrays.toString(list.get(i).getCudaMatrix()));
        }
    }

    /** Copies size floats back from the device and prints them. */
    public static void print(String title, String name, int index, Pointer devicePointer, int size) {
        float[] host = new float[size];
        JCuda.cudaMemcpy(Pointer.to(host), devicePointer, (long) size * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToHost);
        System.out.println(title + " " + name + "[" + index + "]: " + Arrays.toString(host));
    }

    /** Swaps the layout of an array of lines lines of length each: row-major to column-major or back. */
    private static float[] transpose(float[] array, int lines, int length) {
        float[] result = new float[array.length];
        for (int i = 0; i < lines; i++) {
            for (int j = 0; j < length; j++) {
                result[j * lines + i] = array[i * length + j];
            }
        }
        return result;
    }
}
