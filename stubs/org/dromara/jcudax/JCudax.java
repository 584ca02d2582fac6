package org.dromara.jcudax;

/**
 * Stand-in for the kernel library JCudax on a machine without a GPU: its softmax-gradient kernel,
 * done on the CPU.
 */
public class JCudax {

    public static void initialize() {
    }

    /**
     * All arrays row-major, x rows by y columns: qkt holds P, a row-wise softmax output, and
     * errorMatrix E, the error with respect to P. grMatrix receives the gradient with respect to the
     * scaled scores, gr[i][j] = P[i][j]·(E[i][j] − Σk E[i][k]·P[i][k]) / √wordVectorDimension.
     */
    public static void matrixSoftMaxPdFp32(float[] qkt, float[] errorMatrix, float[] grMatrix,
                                           int x, int y, float wordVectorDimension) {
        double scale = Math.sqrt(wordVectorDimension);
        for (int row = 0; row < x * y; row += y) {
            double dot = 0;
            for (int k = row; k < row + y; k++) {
                dot += errorMatrix[k] * qkt[k];
            }
            for (int j = row; j < row + y; j++) {
                grMatrix[j] = (float) (qkt[j] * (errorMatrix[j] - dot) / scale);
            }
        }
    }
}
