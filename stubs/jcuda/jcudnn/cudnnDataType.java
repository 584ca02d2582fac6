package jcuda.jcudnn;

/** Stand-in for JCuda's cudnnDataType: the data type the project uses. */
public class cudnnDataType {
    public static final int CUDNN_DATA_FLOAT = 0;
}
