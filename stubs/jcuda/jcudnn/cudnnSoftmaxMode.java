package jcuda.jcudnn;

/** Stand-in for JCuda's cudnnSoftmaxMode: the mode the project uses. */
public class cudnnSoftmaxMode {
    public static final int CUDNN_SOFTMAX_MODE_INSTANCE = 0;
}
