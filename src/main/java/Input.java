// The keys held this frame, handed over by the status layer.
public class Input {

    public int action; // bit 1 left, bit 2 right
}
