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
    String massage;

    public EvaluationException(int code,String massage){
        super(massage);
        this.code=code;
        this.massage=massage;
    }


}
