package org.dromara.easyai.matrixTools;

/**
 * Stand-in for the host matrix library's Matrix: x rows by y columns, kept column-major as the
 * CUDA extension reads and writes it.
 */
public class Matrix {

    private int x;
    private int y;
    private float[] cudaMatrix;

    public Matrix(int x, int y) {
        this.x = x;
        this.y = y;
        this.cudaMatrix = new float[x * y];
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** A copy of the elements, column-major. */
    public float[] getCudaMatrix() {
        return cudaMatrix.clone();
    }

    /** Takes a column-major array of x rows by y columns. */
    public void setCudaMatrix(float[] data, int x, int y) {
        this.x = x;
        this.y = y;
        this.cudaMatrix = data.clone();
    }
}
