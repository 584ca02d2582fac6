package jcuda.jcudnn;

/** Stand-in for JCuda's cudnnHandle: the CPU stand-in keeps no state in it. */
public class cudnnHandle {
}
