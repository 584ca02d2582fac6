package jcuda.jcudnn;

/** Stand-in for JCuda's cudnnTensorFormat: the layout the project uses. */
public class cudnnTensorFormat {
    public static final int CUDNN_TENSOR_NCHW = 0;
}
