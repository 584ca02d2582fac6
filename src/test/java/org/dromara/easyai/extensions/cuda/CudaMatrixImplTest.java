/*
 * Runs each CudaMatrix operation through one shared CudaMatrixImpl, checking results against
 * values worked out by hand. That instance is set up once in init() before any test and shut down
 * in destroy() after all of them. The three list pairs go through the list mulMatrix and through
 * the matrixMulMatrix, strided-batched and pointer-batched routes of CudaFp32Util, and
 * assertProducts checks every route. Test matrices are written and read row by row through
 * MatrixUtil, which converts to and from the column-major arrays that Matrix holds.
 */
package org.dromara.easyai.extensions.cuda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dromara.easyai.matrixTools.Matrix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job through CudaMatrixImpl after init(), as the host library calls it, and the CudaFp32Util
 * routes that CudaMatrixImpl does not take.
 */
public class CudaMatrixImplTest {

    private static final CudaMatrixImpl cuda = new CudaMatrixImpl();

    // Three pairs in chunks of two, so a shorter last chunk runs.
    private static final Matrix b = matrix(3, 2, 1, 0, 0, 1, 1, 1);
    private static final List<Matrix> list1 = Arrays.asList(
            matrix(2, 3, 1, 2, 3, 4, 5, 6), matrix(2, 3, 0, 1, 0, 1, 0, 1), matrix(2, 3, 1, 1, 1, 0, 0, 0));
    private static final List<Matrix> list2 = Arrays.asList(b, b, b);

    @BeforeClass
    public static void init() throws Exception {
        cuda.init();
    }

    /** destroy() ends every run, so a failing shutdown fails the class. */
    @AfterClass
    public static void destroy() throws Exception {
        cuda.destroy();
    }

    private static Matrix matrix(int x, int y, float... rowMajor) {
        return MatrixUtil.rowMajorArrayToMatrix(rowMajor, x, y);
    }

    /**
     * Checks the shape first, then compares the elements row by row, allowing a difference of 1e-5
     * per element.
     */
    private static void assertMatrix(int x, int y, Matrix actual, float... rowMajor) {
        assertEquals(x, actual.getX());
        assertEquals(y, actual.getY());
        assertArrayEquals(rowMajor, MatrixUtil.toRowMajorArray(actual), 1e-5f);
    }

    /**
     * Worked for the first pair: row [1, 2, 3] times b's columns (1, 0, 1) and (0, 1, 1) gives 4
     * and 5, and row [4, 5, 6] gives 10 and 11. Likewise [0, 1, 0] gives 0 and 1, and [1, 0, 1]
     * gives 2 and 1.
     */
    private static void assertProducts(List<Matrix> products) {
        assertEquals(3, products.size());
        assertMatrix(2, 2, products.get(0), 4, 5, 10, 11);
        assertMatrix(2, 2, products.get(1), 0, 1, 2, 1);
        assertMatrix(2, 2, products.get(2), 2, 2, 0, 0);
    }

    @Test
    public void initReportsSuccess() throws Exception {
        // System.out is swapped for a buffer so that the message printed by a fresh instance's
        // init() can be searched. The finally block restores the stream even when init() throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new CudaMatrixImpl().init();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("init success"));
    }

    @Test
    public void mulMatrix() throws Exception {
        assertMatrix(2, 2, cuda.mulMatrix(list1.get(0), b), 4, 5, 10, 11);
    }

    @Test
    public void mulMatrixLists() throws Exception {
        assertProducts(cuda.mulMatrix(list1, list2));
        // A batchSize below the list length still multiplies every pair.
        assertProducts(CudaFp32Util.matrixMulMatrix(list1, list2, 2));
    }

    @Test
    public void mulMatrixListsNullOrUnequalGiveNull() throws Exception {
        List<Matrix> one = Collections.singletonList(matrix(1, 1, 2));
        // A null on either side, or lists of different lengths, give null and not an exception.
        assertNull(cuda.mulMatrix(null, one));
        assertNull(cuda.mulMatrix(one, null));
        assertNull(cuda.mulMatrix(one, Arrays.asList(matrix(1, 1, 2), matrix(1, 1, 3))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void mulMatrixEmptyListsThrow() throws Exception {
        // Two empty lists have equal lengths, yet this call must throw rather than return null or
        // an empty list.
        cuda.mulMatrix(Collections.<Matrix>emptyList(), Collections.<Matrix>emptyList());
    }

    @Test
    public void mathAddAndSub() throws Exception {
        Matrix a = matrix(2, 3, 1, 2, 3, 4, 5, 6);
        cuda.mathAdd(a, 0.5f);
        assertMatrix(2, 3, a, 1.5f, 2.5f, 3.5f, 4.5f, 5.5f, 6.5f);
        cuda.mathSub(a, 1.5f);
        // Subtracting 1.5 from 1.5..6.5 leaves 0..5, which is a − 1.
        assertMatrix(2, 3, a, 0, 1, 2, 3, 4, 5);
    }

    @Test
    public void mathMulAndDiv() throws Exception {
        Matrix a = matrix(2, 3, 1, 2, 3, 4, 5, 6);
        cuda.mathMul(a, 4);
        assertMatrix(2, 3, a, 4, 8, 12, 16, 20, 24);
        cuda.mathDiv(a, 8);
        // Dividing 4..24 by 8 gives 0.5..3, which is a / 2 overall.
        assertMatrix(2, 3, a, 0.5f, 1, 1.5f, 2, 2.5f, 3);
    }

    @Test
    public void softMaxNormalisesEachRow() throws Exception {
        Matrix a = matrix(2, 3, 1, 2, 3, 5, 5, 5);
        cuda.softMax(a);
        // e^1, e^2, e^3 over their sum; three equal values give a third each.
        assertMatrix(2, 3, a, 0.0900306f, 0.2447285f, 0.6652410f, 1 / 3f, 1 / 3f, 1 / 3f);
    }

    @Test
    public void matrixSoftMaxPd() throws Exception {
        Matrix p = matrix(2, 3, 0.5f, 0.25f, 0.25f, 0.1f, 0.2f, 0.7f);
        // First row: dot = 0.5, so 0.5·(1 − 0.5)/2 = 0.125 and 0.25·(0 − 0.5)/2 = −0.0625. Second
        // row: dot = 0.7, so 0.1·(0 − 0.7)/2 = −0.035 and 0.7·(1 − 0.7)/2 = 0.105.
        Matrix e = matrix(2, 3, 1, 0, 0, 0, 0, 1);
        // Row sums of E·P are 0.5 and 0.7; √4 = 2.
        assertMatrix(2, 3, cuda.matrixSoftMaxPd(p, e, 4), 0.125f, -0.0625f, -0.0625f, -0.035f, -0.07f, 0.105f);
    }

    @Test
    public void matrixMulSgemmStridedBatched() throws Exception {
        // A batch size of 2 over three pairs runs one full batch and then a batch of one.
        assertProducts(CudaFp32Util.matrixMulSgemmStridedBatched(list1, list2, 2));
    }

    @Test
    public void matrixMulSgemmBatched() throws Exception {
        assertProducts(CudaFp32Util.matrixMulSgemmBatched(list1, list2, 2));
    }

    @Test
    public void matrixAddMatrix() throws Exception {
        // The sum is taken element by element, and each pair of opposite values adds up to 7.
        float[] sum = CudaFp32Util.matrixAddMatrix(new float[]{1, 2, 3, 4, 5, 6}, new float[]{6, 5, 4, 3, 2, 1}, 2, 3);
        assertArrayEquals(new float[]{7, 7, 7, 7, 7, 7}, sum, 1e-6f);
    }

    @Test
    public void matrixGemm() {
        // A = [[1,2],[3,4]], B = [[0,1],[1,0]], C all ones, column-major: 2·A·B + 3·C = [[7,5],[11,9]].
        float[] c = CudaFp32Util.matrixGemm(new float[]{1, 3, 2, 4}, new float[]{0, 1, 1, 0}, new float[]{1, 1, 1, 1},
                2, 3, 2, 2, 2);
        assertArrayEquals(new float[]{7, 11, 5, 9}, c, 1e-6f);
    }
}
