package jcuda.jcublas;

/** Stand-in for JCuda's cublasHandle: the CPU stand-in keeps no state in it. */
public class cublasHandle {
}
