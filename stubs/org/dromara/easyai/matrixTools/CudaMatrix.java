package org.dromara.easyai.matrixTools;

import java.util.List;

/** Stand-in for the host matrix library's CudaMatrix: the operations it hands to the CUDA extension. */
public interface CudaMatrix {

    void softMax(Matrix a) throws Exception;

    Matrix matrixSoftMaxPd(Matrix qkt, Matrix errorMatrix, float wordVectorDimension) throws Exception;

    Matrix mulMatrix(Matrix a, Matrix b) throws Exception;

    List<Matrix> mulMatrix(List<Matrix> list1, List<Matrix> list2) throws Exception;

    void mathAdd(Matrix a, float scalar) throws Exception;

    void mathSub(Matrix a, float scalar) throws Exception;

    void mathMul(Matrix a, float scalar) throws Exception;

    void mathDiv(Matrix a, float scalar) throws Exception;
}
