// Stand-in for the platform number generator's exception.
package kd.bos.generator.common;

import kd.bos.exception.KDException;

public class GeneratorException extends KDException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        ERRCODE_CODERULE_VALIDATE_NUMBER;

        public String getCode() {
            return name();
        }
    }

    public GeneratorException(ErrorCode errorCode, String message) {
        super(new kd.bos.exception.ErrorCode(errorCode.getCode(), message));
    }

    public String getCode() {
        return getErrorCode().getCode();
    }
}
