package app.anim;

public final class Levels {
    static short[][][] mapLayer0;
    static short[][][] mapLayer1;
    static short[][][] mapLayer2;
    static short[][] mapLayer3;
    static short[][][] mapLayer4;
}
