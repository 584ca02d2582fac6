package jcuda.jcudnn;

/** Stand-in for JCuda's cudnnTensorDescriptor: the NCHW shape that cudnnSetTensor4dDescriptor records. */
public class cudnnTensorDescriptor {
    int n;
    int c;
    int h;
    int w;
}
