package jcuda;

/** Stand-in for JCuda's Sizeof: the byte sizes the project uses. */
public class Sizeof {
    public static final int FLOAT = 4;
    public static final int POINTER = 8;
}
