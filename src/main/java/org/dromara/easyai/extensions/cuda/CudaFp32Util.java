/*
 * Runs single-precision matrix arithmetic on the GPU through cuBLAS, cuDNN and JCudax and returns
 * plain float arrays or Matrix lists. Each call allocates device memory, copies column-major host
 * data in, runs one library routine and copies the result back before freeing what it allocated.
 * Addition and scalar addition are both GEMM calls with an identity right-hand matrix. Softmax
 * uses cuDNN, and the softmax derivative is delegated to JCudax. The list methods multiply pairs
 * by position, taking every dimension from the first pair. The legacy JCublas calls need
 * cublasInit to have run beforehand.
 */
package org.dromara.easyai.extensions.cuda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.jcublas.JCublas;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcublas.cublasOperation;
import jcuda.jcudnn.JCudnn;
import jcuda.jcudnn.cudnnDataType;
import jcuda.jcudnn.cudnnHandle;
import jcuda.jcudnn.cudnnSoftmaxAlgorithm;
import jcuda.jcudnn.cudnnSoftmaxMode;
import jcuda.jcudnn.cudnnTensorDescriptor;
import jcuda.jcudnn.cudnnTensorFormat;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

import org.dromara.easyai.matrixTools.Matrix;
import org.dromara.jcudax.JCudax;

/**
 * Stateless holder of static GPU helpers; no handle or buffer outlives a single call.
 */
public class CudaFp32Util {


    /**
     * 向量乘以向量
     */
    public static float[] matrixMulMatrix(float[] h_A, float[] h_B, //输入
                                          int M, int K, int N //维度参数
    ) throws Exception {
        // Plain product C = A·B with alpha 1 and beta 0, so no input C is needed; for M=2, K=3,
        // N=4, A holds 6 floats, B holds 12 and the result holds 8.
        return matrixGemm(h_A, h_B, null, 1.0f, 0.0f,
                M, K, N //维度参数
        );
    }

    /**
     * 向量加标量
     */
    public static float[] matrixAddScalar(float[] h_A, float scalar,    //输入
                                          int M, int N    //维度参数
    ) throws Exception {
        // Builds an M×N array filled with the scalar and adds it, so with scalar 0.5 every element
        // of A grows by 0.5.
        return matrixAddMatrix(h_A, MatrixUtil.makeFp32Array(M, N, scalar),
                M, N);
    }

    /**
     * 向量加向量
     */
    public static float[] matrixAddMatrix(float[] h_A, float[] h_C,    //输入
                                          int M, int N    //维度参数
    ) throws Exception {
        float[] h_B = MatrixUtil.makeFp32UnitColumnMajorArray(N);
        // K equals N here because the identity is square; h_C receives the sum and is also what is
        // returned.
        return matrixGemm(h_A, h_B, h_C, 1.0f, 1.0f,
                M, N, N);
    }

    /**
     * Gemm公式: C = alpha∗A∗B + beta∗C
     */
    public static float[] matrixGemm(float[] h_A, float[] h_B, float[] h_C, float alpha, float beta,
                                     int M, int K, int N //维度参数
    ) {

        // 分配设备内存并将数据从主机复制到设备
        Pointer d_A = new Pointer();    //显存数据
        Pointer d_B = new Pointer();    //显存数据
        Pointer d_C = new Pointer();    //显存数据
        // The long cast keeps the byte count from overflowing int before cudaMalloc sees it.
        JCuda.cudaMalloc(d_A, (long) M * K * Sizeof.FLOAT);    //申请显存
        JCuda.cudaMalloc(d_B, (long) K * N * Sizeof.FLOAT);    //申请显存
        JCuda.cudaMalloc(d_C, (long) M * N * Sizeof.FLOAT);    //申请显存
        // Leading dimensions equal the row counts, so host arrays must be column-major with no
        // padding between columns.
        JCublas.cublasSetMatrix(M, K, Sizeof.FLOAT, Pointer.to(h_A), M, d_A, M);    //输入A
        JCublas.cublasSetMatrix(K, N, Sizeof.FLOAT, Pointer.to(h_B), K, d_B, K);    //输入B


        // 设置结果矩阵向量C
        if (null == h_C) {
            // A fresh array leaves d_C unfilled on the device, so a null h_C only gives a defined
            // result when beta is 0, as matrixMulMatrix passes.
            h_C = new float[M * N];
        } else {
            JCublas.cublasSetMatrix(M, N, Sizeof.FLOAT, Pointer.to(h_C), M, d_C, M);    //输入C
        }

        // 调用 Gemm 计算
        JCublas.cublasSgemm('n', 'n', M, N, K, alpha,    //参数
                d_A, M, d_B, K, beta, d_C, M);

        // 复制结果回主机
        JCublas.cublasGetMatrix(M, N, Sizeof.FLOAT, d_C, M, Pointer.to(h_C), M);

        // 释放内存
        JCuda.cudaFree(d_A);
        JCuda.cudaFree(d_B);
        JCuda.cudaFree(d_C);

        // When the caller supplied h_C, that same array now holds the result.
        return h_C;
    }


    // 矩阵数乘 - 使用 Sscal 实现
    public static float[] matrixScale(float[] h_A, float alpha,     //输入和参数
                                      int M, int N //维度参数
    ) {

        // 分配内存并复制数据
        Pointer d_A = new Pointer();
        // The M*N floats are scaled as one contiguous vector with stride 1, so the layout of the
        // matrix does not matter.
        JCuda.cudaMalloc(d_A, (long) M * N * Sizeof.FLOAT);
        JCublas.cublasSetMatrix(M, N, Sizeof.FLOAT, Pointer.to(h_A), M, d_A, M);

        // 调用 Sscal 计算 A = alpha * A
        JCublas.cublasSscal(M * N, alpha, d_A, 1);

        // 复制结果回主机
        JCublas.cublasGetMatrix(M, N, Sizeof.FLOAT, d_A, M, Pointer.to(h_A), M);

        // 释放内存
        JCuda.cudaFree(d_A);
        // The result overwrites the caller's h_A array and that same array is returned.
        return h_A;
    }

    /**
     * 矩阵的Softmax，SoftMax(X)，即：多分类概率化
     *
     * @param h_A 输入矩阵数据
     * @param M   矩阵行数
     * @param N   矩阵列数
     * @return 经过Softmax处理的矩阵数据
     */
    public static float[] matrixSoftmax(float[] h_A, int M, int N) {
        // A cuDNN handle is created and destroyed on every call, so nothing is shared between
        // calls.
        cudnnHandle handle = new cudnnHandle();
        JCudnn.cudnnCreate(handle);

        // 分配设备内存
        Pointer d_A = new Pointer();
        Pointer d_C = new Pointer();
        JCuda.cudaMalloc(d_A, (long) M * N * Sizeof.FLOAT);
        JCuda.cudaMalloc(d_C, (long) M * N * Sizeof.FLOAT);

        // 复制数据到设备
        JCublas.cublasSetMatrix(M, N, Sizeof.FLOAT, Pointer.to(h_A), M, d_A, M);

        cudnnTensorDescriptor inputDesc = new cudnnTensorDescriptor();
        JCudnn.cudnnCreateTensorDescriptor(inputDesc);
        // Shape n=M, c=1, h=1, w=N treats memory as M groups of N contiguous floats; for a
        // row-major 2×3 array [a b c d e f], group 0 is a, b, c, which is row 0.
        JCudnn.cudnnSetTensor4dDescriptor(inputDesc, cudnnTensorFormat.CUDNN_TENSOR_NCHW, cudnnDataType.CUDNN_DATA_FLOAT, M, 1, 1, N);

        cudnnTensorDescriptor outputDesc = new cudnnTensorDescriptor();
        JCudnn.cudnnCreateTensorDescriptor(outputDesc);
        JCudnn.cudnnSetTensor4dDescriptor(outputDesc, cudnnTensorFormat.CUDNN_TENSOR_NCHW, cudnnDataType.CUDNN_DATA_FLOAT, M, 1, 1, N);

        // INSTANCE mode normalises over c·h·w per n, so each group of N sums to 1; alpha 1 and
        // beta 0 write the output without blending in d_C.
        JCudnn.cudnnSoftmaxForward(handle, cudnnSoftmaxAlgorithm.CUDNN_SOFTMAX_ACCURATE,
                cudnnSoftmaxMode.CUDNN_SOFTMAX_MODE_INSTANCE, Pointer.to(new float[]{1.0f}), inputDesc, d_A,
                Pointer.to(new float[]{0.0f}), outputDesc, d_C);

        // cublasGetMatrix with leading dimension M copies the M*N floats back in the same order
        // they went in, so the row-major layout is kept.
        float[] h_C = new float[M * N];
        JCublas.cublasGetMatrix(M, N, Sizeof.FLOAT, d_C, M, Pointer.to(h_C), M);

        JCudnn.cudnnDestroyTensorDescriptor(inputDesc);
        JCudnn.cudnnDestroyTensorDescriptor(outputDesc);
        JCuda.cudaFree(d_A);
        JCuda.cudaFree(d_C);
        JCudnn.cudnnDestroy(handle);

        return h_C;
    }


    /**
     * 矩阵方向的SoftMax求导，矩阵按行方向。
     *
     * @param qkt                Q*Kt，训练时是self.qkt
     * @param errorMatrix        误差矩阵，训练时是self.errorMatrix
     * @param grMatrix           输出的SoftMax梯度矩阵
     * @param x         方向行结果，矩阵QK方向时这个值是列
     * @param y         方向列结果，矩阵QK方向时这个值是行
     * @param wordVectorDimension 单词向量维度，Q的列数
     */
    public static void matrixSoftMaxPd(float[] qkt,    //输入
                                       float[] errorMatrix,  //输入
                                       float[] grMatrix,    //输出
                                       int x, int y, float wordVectorDimension  //参数和维度
    ) {
        // grMatrix is filled by JCudax; x and y are the row and column counts of the arrays.
        JCudax.matrixSoftMaxPdFp32(qkt, errorMatrix, grMatrix,
                x, y, wordVectorDimension);
    }

    /**
     * 向量乘以向量
     */
    public static List<Matrix> matrixMulSgemmStridedBatched(List<Matrix> list1All, List<Matrix> list2All
            , int batchSize //参数
    ) throws Exception {

        // Multiplies pairs at the same index in strided batches, with every matrix of a batch
        // packed into one large device buffer per operand.
        List<Matrix> resultList = new ArrayList<>();


        // 矩阵维度
        int m = list1All.get(0).getX();
        // Dimensions come only from the first pair, so every A must be m×k and every B k×n.
        int k = list1All.get(0).getY();
        int n = list2All.get(0).getY();

        float alpha = 1.0f;
        float beta = 0.0f;

        Pointer pAlpha = Pointer.to(new float[]{alpha});
        Pointer pBeta = Pointer.to(new float[]{beta});

        // Counts are in floats; the int casts further on need them to fit in int.
        long sizeA = (long) m * k;  //A的数据个数，注意：m*k应该远小于Integer上限。
        long sizeB = (long) k * n;  //B的数据个数，注意：k*n应该远小于Integer上限。
        long sizeC = (long) m * n;  //C的数据个数，注意：m*n应该远小于Integer上限。

        // 内存对齐
        long strideA = MatrixUtil.alignSize(sizeA);
        long strideB = MatrixUtil.alignSize(sizeB);
        long strideC = MatrixUtil.alignSize(sizeC);

        // Bytes equal stride × batchSize × 4, so each buffer holds exactly batchSize padded
        // matrices.
        long totalSizeA_bytes = strideA * batchSize * Sizeof.FLOAT;
        long totalSizeB_bytes = strideB * batchSize * Sizeof.FLOAT;
        long totalSizeC_bytes = strideC * batchSize * Sizeof.FLOAT;

        // 分配大的设备内存缓冲区
        Pointer d_A_all = new Pointer();
        Pointer d_B_all = new Pointer();
        Pointer d_C_all = new Pointer();
        // The three buffers are allocated once and reused for every chunk, so no chunk may hold
        // more than batchSize matrices.
        JCuda.cudaMalloc(d_A_all, totalSizeA_bytes);
        JCuda.cudaMalloc(d_B_all, totalSizeB_bytes);
        JCuda.cudaMalloc(d_C_all, totalSizeC_bytes);
        try {
            //如果batchSize远小于矩阵个数则需要进行分割，如果大于或等于则不用。
            List<List<Matrix>> list1AllSplit = MatrixUtil.splitList(list1All, batchSize);
            // Chunk i of the first list is paired with chunk i of the second, so both lists must
            // have the same length.
            List<List<Matrix>> list2AllSplit = MatrixUtil.splitList(list2All, batchSize);
            for (int i = 0; i < list1AllSplit.size(); i++) {
                // The chunk's own size is passed as the batch count, so a shorter last chunk
                // copies and multiplies only its own matrices.
                List<Matrix> result = matrixGemmSgemmStridedBatched(
                        list1AllSplit.get(i), list2AllSplit.get(i),
                        m, k, n,
                        pAlpha, pBeta,
                        list1AllSplit.get(i).size(),
                        sizeA, sizeB, sizeC,
                        strideA, strideB, strideC,
                        totalSizeA_bytes, totalSizeB_bytes, totalSizeC_bytes,
                        d_A_all, d_B_all, d_C_all
                );
                resultList.addAll(result);
            }
            return resultList;
        } finally {
            // 释放设备内存
            JCuda.cudaFree(d_A_all);
            JCuda.cudaFree(d_B_all);
            JCuda.cudaFree(d_C_all);
        }
    }

    /**
     * Runs one strided batch in the caller's preallocated buffers: pack the A and B matrices at
     * stride offsets, zero C, multiply, then unpack each C.
     */
    public static List<Matrix> matrixGemmSgemmStridedBatched(List<Matrix> list1, List<Matrix> list2,    //输入
                                                              int M, int K, int N, //维度参数
                                                              Pointer pAlpha, Pointer pBeta,    //参数
                                                              int batchSize,    //批次
                                                              long sizeA, long sizeB, long sizeC,   //cuda参数
                                                              long strideA, long strideB, long strideC,  //cuda参数
                                                              long totalSizeA_bytes, long totalSizeB_bytes, long totalSizeC_bytes,   //cuda参数
                                                              Pointer d_A_all, Pointer d_B_all, Pointer d_C_all    //cuda引用

    ) {
        MatrixUtil.print("入参数据","list1",list1);
        MatrixUtil.print("入参数据","list2",list2);
        // 拷贝数据到设备内存
        long offsetA_bytes = 0;
        // Matrix i starts at i·strideA floats; only sizeA floats are copied, and the padding up to
        // the stride stays untouched.
        for (int i = 0; i < batchSize; i++) {
            // 拷贝 A 到大内存缓冲区
            Pointer d_A_i = d_A_all.withByteOffset(offsetA_bytes);
            JCuda.cudaMemcpy(d_A_i, Pointer.to(list1.get(i).getCudaMatrix()), //输入
                    sizeA * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyHostToDevice);
            MatrixUtil.print("入参数据反查", "list1", i, d_A_i, (int) sizeA);
            offsetA_bytes += strideA * Sizeof.FLOAT;
        }

        long offsetB_bytes = 0;
        for (int i = 0; i < batchSize; i++) {
            // 拷贝 B 到大内存缓冲区
            Pointer d_B_i = d_B_all.withByteOffset(offsetB_bytes);
            JCuda.cudaMemcpy(d_B_i, Pointer.to(list2.get(i).getCudaMatrix()), //输入
                    sizeB * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyHostToDevice);
            MatrixUtil.print("入参数据反查", "list2",i, d_B_i, (int) sizeB);
            offsetB_bytes += strideB * Sizeof.FLOAT;
        }

        // 初始化 d_C_all 为零
        JCuda.cudaMemset(d_C_all, 0, totalSizeC_bytes);

        // 创建 cuBLAS 句柄
        cublasHandle handle = new cublasHandle();
        // A new cuBLAS handle is created for each batch and destroyed after the results are read.
        JCublas2.cublasCreate(handle);

        // 调用 cublasSgemmStridedBatched
        JCublas2.cublasSgemmStridedBatched(
                handle,
                cublasOperation.CUBLAS_OP_N, cublasOperation.CUBLAS_OP_N,
                M, N, K,
                pAlpha,
                d_A_all, M, strideA,
                d_B_all, K, strideB,
                pBeta,
                d_C_all, M, strideC,
                batchSize
        );

        // 获取结果到主机
        float[][] h_C_arrays = new float[batchSize][(int) sizeC];
        // Reading back uses the same stride offsets, copying only the sizeC real values of each
        // product and skipping the padding.
        long offsetC_bytes = 0;
        for (int i = 0; i < batchSize; i++) {
            // 拷贝结果到主机
            Pointer d_C_i = d_C_all.withByteOffset(offsetC_bytes);
            JCuda.cudaMemcpy(Pointer.to(h_C_arrays[i]), d_C_i, sizeC * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToHost);
            offsetC_bytes += strideC * Sizeof.FLOAT;
        }

        JCublas2.cublasDestroy(handle);
        List<Matrix> resList = new ArrayList<>();
        // Each result becomes a new M×N Matrix in the same order as the input pairs.
        for(int i=0;i<batchSize;i++){
            Matrix res = new Matrix(M,N);
            res.setCudaMatrix(h_C_arrays[i],M,N);
            resList.add(res);
        }

        MatrixUtil.print("结果数据","resList",resList);
        return resList;
    }


    /**
     * 向量乘以向量
     */
    public static List<Matrix> matrixMulSgemmBatched(List<Matrix> list1All, List<Matrix> list2All, int batchSize) throws Exception {
        // 矩阵维度
        int m = list1All.get(0).getX();
        // Same pairing as the strided version, but every matrix gets its own device allocation and
        // the batch is addressed through arrays of device pointers.
        int k = list1All.get(0).getY();
        int n = list2All.get(0).getY();

        List<Matrix> resultList = new ArrayList<>();

        float alpha = 1.0f;
        float beta = 0.0f;

        Pointer pAlpha = Pointer.to(new float[]{alpha});
        Pointer pBeta = Pointer.to(new float[]{beta});

        long sizeA = (long) m * k;  //A的数据个数，注意：m*k应该远小于Integer上限。
        long sizeB = (long) k * n;  //B的数据个数，注意：k*n应该远小于Integer上限。
        long sizeC = (long) m * n;  //C的数据个数，注意：m*n应该远小于Integer上限。
        // Byte sizes are computed once and reused for every chunk and every allocation.
        long sizeA_bytes = sizeA * Sizeof.FLOAT;
        long sizeB_bytes = sizeB * Sizeof.FLOAT;
        long sizeC_bytes = sizeC * Sizeof.FLOAT;

        //如果batchSize远小于矩阵个数则需要进行分割，如果大于或等于则不用。
        List<List<Matrix>> list1AllSplit = MatrixUtil.splitList(list1All, batchSize);
        List<List<Matrix>> list2AllSplit = MatrixUtil.splitList(list2All, batchSize);
        // Chunks are processed in order, so the results keep the input order.
        for (int i = 0; i < list1AllSplit.size(); i++) {
            List<Matrix> result = cublasSgemmBatched(list1AllSplit.get(i),
                    list2AllSplit.get(i),
                    m, k, n,
                    sizeA, sizeB, sizeC,
                    sizeA_bytes, sizeB_bytes, sizeC_bytes,
                    pAlpha, pBeta,
                    list1AllSplit.get(i).size()
            );
            resultList.addAll(result);
        }

        return resultList;
    }

    /**
     * Allocates separate A, B and C buffers for each pair, runs cublasSgemmBatched on arrays of
     * their addresses, and frees everything in the finally block.
     */
    public static List<Matrix> cublasSgemmBatched(List<Matrix> list1, List<Matrix> list2,    //输入
                                                   int M, int K, int N, //维度参数
                                                   long sizeA, long sizeB, long sizeC,   //cuda参数
                                                   long sizeA_bytes, long sizeB_bytes, long sizeC_bytes,   //cuda参数
                                                   Pointer pAlpha, Pointer pBeta,    //参数
                                                   int batchSize   //批次

    ) {
        // 每个批次矩阵的设备指针
        Pointer[] d_A_ptrs = new Pointer[batchSize];
        Pointer[] d_B_ptrs = new Pointer[batchSize];
        Pointer[] d_C_ptrs = new Pointer[batchSize];

        // 设备指针数组
        Pointer d_A_array = new Pointer();
        Pointer d_B_array = new Pointer();
        Pointer d_C_array = new Pointer();

        // 矩阵数据拷贝到设备
        for (int i = 0; i < batchSize; i++) {
            // Index i of both lists is one pair; each list must hold at least batchSize matrices.
            float[] h_A = list1.get(i).getCudaMatrix();
            float[] h_B = list2.get(i).getCudaMatrix();
            Pointer d_A = new Pointer();
            Pointer d_B = new Pointer();
            Pointer d_C = new Pointer();
            // 分配设备内存
            JCuda.cudaMalloc(d_A, sizeA_bytes);
            JCuda.cudaMalloc(d_B, sizeB_bytes);
            JCuda.cudaMalloc(d_C, sizeC_bytes);

            // 使用直接内存
            ByteBuffer byteBufferA = ByteBuffer.allocateDirect((int) sizeA_bytes).order(ByteOrder.nativeOrder());
            // The data is staged through a native-order direct buffer before the copy; the int
            // casts limit each matrix to fewer than 2^31 bytes.
            byteBufferA.asFloatBuffer().put(h_A);
            JCuda.cudaMemcpy(d_A, Pointer.to(byteBufferA), sizeA_bytes, cudaMemcpyKind.cudaMemcpyHostToDevice);

            ByteBuffer byteBufferB = ByteBuffer.allocateDirect((int) sizeB_bytes).order(ByteOrder.nativeOrder());
            byteBufferB.asFloatBuffer().put(h_B);
            JCuda.cudaMemcpy(d_B, Pointer.to(byteBufferB), sizeB_bytes, cudaMemcpyKind.cudaMemcpyHostToDevice);


            // 初始化 d_C 矩阵为零
            JCuda.cudaMemset(d_C, 0, sizeC_bytes);

            // 存储设备指针
            d_A_ptrs[i] = d_A;
            d_B_ptrs[i] = d_B;
            d_C_ptrs[i] = d_C;
        }

        // 将设备指针数组拷贝到设备
        long arraySize_bytes = (long) batchSize * Sizeof.POINTER;

        // cublasSgemmBatched reads its operand addresses from device memory, so the host pointer
        // arrays are copied over as arrays of Sizeof.POINTER-sized entries.
        JCuda.cudaMalloc(d_A_array, arraySize_bytes);
        JCuda.cudaMalloc(d_B_array, arraySize_bytes);
        JCuda.cudaMalloc(d_C_array, arraySize_bytes);

        JCuda.cudaMemcpy(d_A_array, Pointer.to(d_A_ptrs), arraySize_bytes, cudaMemcpyKind.cudaMemcpyHostToDevice);
        JCuda.cudaMemcpy(d_B_array, Pointer.to(d_B_ptrs), arraySize_bytes, cudaMemcpyKind.cudaMemcpyHostToDevice);
        JCuda.cudaMemcpy(d_C_array, Pointer.to(d_C_ptrs), arraySize_bytes, cudaMemcpyKind.cudaMemcpyHostToDevice);

        // 创建 cuBLAS 句柄
        cublasHandle handle = new cublasHandle();
        // The handle is created before the try so the finally block always has one to destroy.
        JCublas2.cublasCreate(handle);

        try {
            // 调用 cublasSgemmBatched
            JCublas2.cublasSgemmBatched(
                    handle,
                    cublasOperation.CUBLAS_OP_N, cublasOperation.CUBLAS_OP_N,
                    M, N, K,
                    pAlpha,
                    d_A_array, M,
                    d_B_array, K,
                    pBeta,
                    d_C_array, M,
                    batchSize
            );

            // 获取结果到主机
            List<Matrix> resList = new ArrayList<>();
            // Results are read from the per-pair C buffers through the host-side pointer copies,
            // not through the device array.
            for (int i = 0; i < batchSize; i++) {
                float[] h_C = new float[(int) sizeC];
                JCuda.cudaMemcpy(Pointer.to(h_C), d_C_ptrs[i], sizeC_bytes, cudaMemcpyKind.cudaMemcpyDeviceToHost);

                Matrix res = new Matrix(M, N);
                res.setCudaMatrix(h_C, M, N);
                resList.add(res);
            }
            return resList;
        } finally {
            // 销毁 cuBLAS 句柄
            JCublas2.cublasDestroy(handle);

            // 释放设备内存
            for (int i = 0; i < batchSize; i++) {
                // Every per-pair buffer is freed, then the three pointer arrays.
                JCuda.cudaFree(d_A_ptrs[i]);
                JCuda.cudaFree(d_B_ptrs[i]);
                JCuda.cudaFree(d_C_ptrs[i]);
            }

            JCuda.cudaFree(d_A_array);
            JCuda.cudaFree(d_B_array);
            JCuda.cudaFree(d_C_array);
        }
    }

    /**
     * 向量乘以向量
     */
    public static List<Matrix> matrixMulMatrix(List<Matrix> list1All, List<Matrix> list2All, int batchSize) throws Exception {

        // An empty list or lists of unequal length are rejected before anything is allocated on
        // the device.
        if (list1All.isEmpty() || list1All.size() != list2All.size()) {
            throw new IllegalArgumentException("List sizes must be non-zero and equal.");
        }

        // 矩阵维度
        int M = list1All.get(0).getX();
        // Every pair must match the first pair's shapes, because the buffers are sized once from
        // it.
        int K = list1All.get(0).getY();
        int N = list2All.get(0).getY();

        long sizeA = (long) M * K;  //A的数据个数，注意：m*k应该远小于Integer上限。
        long sizeB = (long) K * N;  //B的数据个数，注意：k*n应该远小于Integer上限。
        long sizeC = (long) M * N;  //C的数据个数，注意：m*n应该远小于Integer上限。

        float alpha = 1.0f;
        float beta = 0.0f;

        Pointer d_A = new Pointer();
        Pointer d_B = new Pointer();
        Pointer d_C = new Pointer();


        // One A, B and C buffer is allocated and overwritten for each pair in turn.
        JCuda.cudaMalloc(d_A, sizeA * Sizeof.FLOAT);
        JCuda.cudaMalloc(d_B, sizeB * Sizeof.FLOAT);
        JCuda.cudaMalloc(d_C, sizeC * Sizeof.FLOAT);

        // 创建 cuBLAS 句柄
        cublasHandle handle = new cublasHandle();
        JCublas2.cublasCreate(handle);

        List<Matrix> resultList = new ArrayList<>();

        try {
            // Pairs go one at a time through the shared buffers, so every pair is multiplied
            // whatever batchSize is.
            for (int i = 0; i < list1All.size(); i++) {
                Matrix A_i = list1All.get(i);
                Matrix B_i = list2All.get(i);

                // Each copy replaces the previous pair's data; the legacy Sgemm with beta 0 then
                // overwrites d_C completely.
                JCuda.cudaMemcpy(d_A, Pointer.to(A_i.getCudaMatrix()), sizeA * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyHostToDevice);
                JCuda.cudaMemcpy(d_B, Pointer.to(B_i.getCudaMatrix()), sizeB * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyHostToDevice);

                // 调用 cublasSgemm
                JCublas.cublasSgemm('n', 'n', M, N, K, alpha, d_A, M, d_B, K, beta, d_C, M);

                // 获取结果到主机
                float[] h_C_i = new float[(int) sizeC];
                JCuda.cudaMemcpy(Pointer.to(h_C_i), d_C, sizeC * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToHost);

                Matrix res = new Matrix(M, N);
                res.setCudaMatrix(h_C_i, M, N);
                resultList.add(res);
            }
        } finally {
            // 销毁 cuBLAS 句柄
            JCublas2.cublasDestroy(handle);

            // 释放设备内存
            JCuda.cudaFree(d_A);
            JCuda.cudaFree(d_B);
            JCuda.cudaFree(d_C);
        }
        return resultList;
    }


}
