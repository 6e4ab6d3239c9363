CREATE TABLE IF NOT EXISTS evaluation_template (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    school_id BIGINT,
    create_by BIGINT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    is_delete TINYINT DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS develop_target_snapshot (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tid INT,
    sid BIGINT,
    target_name VARCHAR(255),
    domain_name VARCHAR(255),
    standard_type VARCHAR(32),
    standard_json TEXT,
    advice TEXT,
    sort INT,
    school_id BIGINT,
    create_by BIGINT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    is_delete TINYINT DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS evaluation_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    template_id INT,
    grade_id BIGINT,
    class_id BIGINT,
    class_name VARCHAR(255),
    task_status INT,
    check_progress INT,
    start_time DATETIME,
    end_time DATETIME,
    develop_start_time DATETIME,
    develop_end_time DATETIME,
    school_id BIGINT,
    create_by BIGINT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    upload_by BIGINT,
    upload_name VARCHAR(64),
    upload_time DATETIME,
    check_by BIGINT,
    check_name VARCHAR(64),
    check_time DATETIME,
    is_delete TINYINT DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS student_evaluation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT,
    student_id BIGINT,
    student_name VARCHAR(64),
    evaluation_status INT,
    check_status INT,
    evaluation TEXT,
    comment TEXT,
    share_num INT DEFAULT 0,
    share_person_num INT DEFAULT 0,
    view_num INT DEFAULT 0,
    school_id BIGINT,
    create_by BIGINT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    is_delete TINYINT DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS student_target (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT,
    evaluation_id BIGINT,
    target_id BIGINT,
    level INT,
    school_id BIGINT,
    create_by BIGINT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    is_delete TINYINT DEFAULT 0
) DEFAULT CHARSET = utf8mb4;
