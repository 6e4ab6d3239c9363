/*
 * Unchecked exception that carries a numeric code with its message; Lombok supplies accessors and
 * a no-argument constructor.
 */
package org.pritelor.format;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统统一异常包装类
 *
 */
@NoArgsConstructor
@Data
public class EvaluationException extends RuntimeException {

    int code;
    String message;

    public EvaluationException(int code,String message){
        super(message);
        this.code=code;
        this.message=message;
    }


}
