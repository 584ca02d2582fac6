/*
 * Builds small matrices from values given row by row, runs each CudaMatrixImpl operation on them
 * between init() and destroy(), and prints every result one row per line. The scalar steps change
 * c in place, so each printed step starts from the one before. softMax likewise overwrites p,
 * which is then passed to matrixSoftMaxPd.
 */
package org.dromara.easyai.extensions.cuda.example;

import java.util.Arrays;
import java.util.List;

import org.dromara.easyai.extensions.cuda.CudaMatrixImpl;
import org.dromara.easyai.extensions.cuda.MatrixUtil;
import org.dromara.easyai.matrixTools.Matrix;

/** Does the host library's part: runs each CudaMatrix operation on small matrices and prints the results. */
public class Example {

    public static void main(String[] args) throws Exception {
        CudaMatrixImpl cuda = new CudaMatrixImpl();
        cuda.init();

        Matrix a = matrix(2, 3, 1, 2, 3, 4, 5, 6);
        Matrix b = matrix(3, 2, 1, 0, 0, 1, 1, 1);
        print("a", a);
        print("b", b);
        print("a x b", cuda.mulMatrix(a, b));
        Matrix d = matrix(2, 3, 0, 1, 0, 1, 0, 1);
        // The two lists are multiplied pair by pair at the same index, giving a×b and then d×b.
        List<Matrix> products = cuda.mulMatrix(Arrays.asList(a, d), Arrays.asList(b, b));
        print("d", d);
        print("[a, d] x [b, b], first", products.get(0));
        print("[a, d] x [b, b], second", products.get(1));

        Matrix c = matrix(2, 3, 1, 2, 3, 4, 5, 6);
        cuda.mathAdd(c, 0.5f);
        print("a + 0.5", c);
        cuda.mathSub(c, 1.5f);
        print("a + 0.5 - 1.5", c);
        // c now holds 0..5, which is a − 1, so ×4 gives 0, 4, …, 20 and the following /8 gives 0,
        // 0.5, …, 2.5.
        cuda.mathMul(c, 4);
        print("(a - 1) * 4", c);
        cuda.mathDiv(c, 8);
        print("(a - 1) * 4 / 8", c);

        Matrix p = matrix(2, 3, 1, 2, 3, 4, 5, 6);
        cuda.softMax(p);
        print("softMax(a)", p);
        Matrix e = matrix(2, 3, 1, 0, 1, 0, 1, 1);
        print("e", e);
        print("matrixSoftMaxPd(softMax(a), e, 4)", cuda.matrixSoftMaxPd(p, e, 4));

        cuda.destroy();
    }

    /**
     * x rows by y columns, for example matrix(2, 3, 1, 2, 3, 4, 5, 6) has rows [1, 2, 3] and [4,
     * 5, 6].
     */
    private static Matrix matrix(int x, int y, float... rowMajor) {
        return MatrixUtil.rowMajorArrayToMatrix(rowMajor, x, y);
    }

    private static void print(String name, Matrix matrix) {
        System.out.println(name + " (" + matrix.getX() + "x" + matrix.getY() + "):");
        float[] rowMajor = MatrixUtil.toRowMajorArray(matrix);
        // i steps by the row length y through the row-major array, so each slice is one row; for a
        // 2×3 matrix the slices are [0, 3) and [3, 6).
        for (int i = 0; i < rowMajor.length; i += matrix.getY()) {
            System.out.println("  " + Arrays.toString(Arrays.copyOfRange(rowMajor, i, i + matrix.getY())));
        }
    }
}
