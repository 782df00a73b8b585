// Stand-in for the platform number generator's exception that carries the numbers it had already taken.
package kd.bos.generator.common;

public class GeneratorWithNumException extends GeneratorException {

    private static final long serialVersionUID = 1L;

    private final int[] nums;

    public GeneratorWithNumException(ErrorCode errorCode, String message, int[] nums) {
        super(errorCode, message);
        this.nums = nums;
    }

    public int[] getNums() {
        return nums;
    }
}
