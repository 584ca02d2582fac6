package jcuda.jcudnn;

/** Stand-in for JCuda's cudnnSoftmaxAlgorithm: the algorithm the project uses. */
public class cudnnSoftmaxAlgorithm {
    public static final int CUDNN_SOFTMAX_ACCURATE = 1;
}
