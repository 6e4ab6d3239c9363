package org.pritelor.constant;

public enum CommonConstant {
    //EvaluationTask任务状态 1-未开始 2-进行中 3-已结束 4-已暂停
    TASK_CREATED(1, "未开始"),
    TASK_BEGIN(2, "进行中"),
    TASK_END(3, "已结束"),
    TASK_PAUSE(4, "已暂停"),
    //EvaluationTask评价状态 1-未评价 2-已评价 3-不评价
    EVALUATION_CREATED(1, "未评价"),
    EVALUATION_OVER(2, "已评价"),
    EVALUATION_EMPTY(3, "不评价"),
    //EvaluationTask审核状态 1-未审核 2-待审核 3-审核未通过 4-审核通过,5-提交待提审
    CHECK_CREATED(1, "未审核"),
    CHECK_WAITING(2, "待审核"),
    CHECK_REFUSE(3, "审核未通过"),
    CHECK_PASS(4, "审核通过"),
    CHECK_UPLOAD(5, "提交待提审"),
    //is_delete 0-未删除 1-已删除
    NOT_DELETE(0, "未删除"),
    DELETED(1, "已删除"),
    //1-初步达到 2-较好达到 3-很好达到
    COMPLETE(1, "初步达到"),
    GOOD(2, "较好达到"),
    GREAT(3, "很好达到");
    private int code;
    private String message;

    CommonConstant(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
