/*
 * Wraps a remote attendance client and turns each ApiResult into either a ResponseResult or a
 * typed value. The pass-through methods copy the code, message and data unchanged, and turn a null
 * result or any exception into an error ResponseResult with a fixed message. The conversion
 * methods serialize the data payload to a JSON string with fastjson and parse it back into the
 * target class. Several conversion methods have no try block, so exceptions from the client or
 * from parsing reach the caller. The injected client is the only state these methods share.
 */
package org.pritelor.feign;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bjy.common.ApiResult;
import com.bjy.dto.EvaluationNoticeDto;
import com.bjy.dto.StudentSimpleDto;
import com.bjy.dto.develop.ActDetailDTO;
import com.bjy.dto.develop.DevelopListReq;
import com.bjy.dto.develop.TargetListReq;
import com.bjy.service.AttendanceFeignService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.pritelor.dto.BjyDevelopTarget;
import org.pritelor.dto.Classes;
import org.pritelor.dto.QueryGradeListReq;
import org.pritelor.dto.Student;
import org.pritelor.dto.StudentListReq;
import org.pritelor.format.ResponseResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BjyService {
    private static final Logger log = LoggerFactory.getLogger(BjyService.class);

    /**
     * Each public method makes exactly one call through this client.
     */
    @Autowired
    AttendanceFeignService feignService;


    /**
     * Sends a newly built request with no fields set here. The remote code and message are
     * forwarded as they are, so a non-zero code still comes back as a normal ResponseResult.
     */
    public ResponseResult gradeList() throws Exception {
        try {
            QueryGradeListReq req = new QueryGradeListReq();
            ApiResult result =  feignService.gradeList(req);
            log.info("result : {}",result);
            if(result!=null){
                return new ResponseResult(result.getCode(), result.getMsg(), result.getData());
            }else{
                return ResponseResult.error("微服务未返回数据，请稍后再试");
            }
        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error("微服务未返回数据，请稍后再试");
        }
    }

    /**
     * Builds a map from grade id to grade name, using the same grade list call. It never returns
     * null: on a null result or any exception it returns the entries added before the failure.
     */
    public HashMap<Long,String> gradeInfoMap() throws Exception {
        HashMap<Long,String> id_gradeName = new HashMap<>();
        try {
            QueryGradeListReq req = new QueryGradeListReq();
            ApiResult result =  feignService.gradeList(req);
            log.info("result : {}",result);
            if(result!=null){
                String json = JSON.toJSONString(result.getData());
                JSONArray gradeList = JSONObject.parseArray(json);
                for (Object grade:
                     gradeList) {
                    JSONObject jsonGrade = (JSONObject) grade;
                    // The id is cast to Integer before widening, so an id that fastjson parses as
                    // another type throws ClassCastException and ends the loop. A repeated id
                    // keeps the last name; for example, {"id":3,"gradeName":"A"} gives 3L -> "A".
                    id_gradeName.put(Long.valueOf((Integer) jsonGrade.get("id")),(String) jsonGrade.get("gradeName"));
                }
            }else{
                log.error("微服务未返回数据，请稍后再试");
            }
        } catch (Exception e) {
            log.error("系统错误",e);
            log.error("微服务未返回数据，请稍后再试",e);
        }
        return id_gradeName;
    }

    /**
     * Lists the classes of one grade, sending a Classes object with only gradeId set as the
     * filter.
     */
    public ResponseResult classList(Long gid) {

        try {
            Classes classes = new Classes();
            classes.setGradeId(gid);
            ApiResult result =  feignService.classList(classes);
            log.info("result : {}",result);
            if(result!=null){
                return new ResponseResult(result.getCode(), result.getMsg(), result.getData());
            }else{
                return ResponseResult.error("微服务未返回数据，请稍后再试");
            }
        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error("微服务未返回数据，请稍后再试");
        }
    }

    /**
     * Joins the names of the given class ids with "、". It always returns a non-null buffer, which
     * is empty when the call returns null, fails or throws.
     */
    public StringBuffer className(List<Long> cidList) {
        log.info("=========获取班级：{}名称列表==========",cidList);
        StringBuffer className = new StringBuffer();
        try {
            Classes classes = new Classes();
            classes.setIdList(cidList);
            ApiResult result =  feignService.classList(classes);
            log.info("result : {}",result);
            if(result==null){
                log.error("微服务未返回数据，请稍后再试");
            }else if (result.getCode() == 0){
                String json = JSON.toJSONString(result.getData());
                List<Classes> classList = JSONObject.parseArray(json,Classes.class);
                classList.forEach(classDetail ->{
                    className.append(classDetail.getClassName()).append("、");
                } );
                // drop the trailing separator
                if(className.length() > 0){
                    // For example, names A and B give "A、B、", and removing the last character
                    // leaves "A、B". The length check skips this step for an empty list.
                    className.deleteCharAt(className.length()-1);
                }
            } else {
                log.error("微服务未返回数据，请稍后再试");
            }
        } catch (Exception e) {
            log.error("系统错误",e);
        }
        return className;
    }

    /**
     * Has no try block, so exceptions from the client or from parsing propagate. Returns null when
     * the result or its data is null.
     */
    public List<Student> studentList(Long gid, Long cid) {
        log.info("=========获取班级：{}学生列表==========",cid);
        List<Student> studentList = null;
        StudentListReq req = new StudentListReq();
        req.setGradeId(gid);
        req.setClassId(cid);
        ApiResult result = feignService.studentList(req);
        if(result!=null && result.getData()!=null ) {
            String json = JSON.toJSONString(result.getData());
            log.info("student json : {}", json);
            studentList = JSONObject.parseArray(json,Student.class);
        }
        return studentList;
    }

    public ResponseResult targetList() {

        try {
            TargetListReq req = new TargetListReq();
            ApiResult result =  feignService.targetList(req);
            log.info("result : {}",result);
            if(result!=null){
                return new ResponseResult(result.getCode(), result.getMsg(), result.getData());
            }else{
                return ResponseResult.error("微服务未返回数据，请稍后再试");
            }
        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error("微服务未返回数据，请稍后再试");
        }
    }

    /**
     * Returns null when the result or its data is null; client and parsing exceptions propagate.
     */
    public BjyDevelopTarget detailTarget(Integer id) {
        log.info("=========获取发展目标：{}详情==========",id);
        BjyDevelopTarget target =null;
        ApiResult result = feignService.detailTarget(id);
        if(result!=null && result.getData()!=null ) {
            String json = JSON.toJSONString(result.getData());
            log.info("develop json : {}", json);
            target = JSONObject.parseObject(json,BjyDevelopTarget.class);
        }
        return target;
    }

    /**
     * Handles null and exceptions the same way as detailTarget, but parses into StudentSimpleDto.
     */
    public StudentSimpleDto studentDetail(Long id) {
        log.info("=========获取学生：{}详情==========",id);
        StudentSimpleDto student=null;
        ApiResult result = feignService.info(id);
        if(result!=null && result.getData()!=null ) {
            String json = JSON.toJSONString(result.getData());
            log.info("student json : {}", json);
            student = JSONObject.parseObject(json,StudentSimpleDto.class);
        }
        return student;
    }

    public ResponseResult notice(EvaluationNoticeDto noticeDto) {
        // noticeDto is dereferenced here, before the try block, so a null argument throws
        // NullPointerException to the caller instead of producing an error result.
        log.info("=========分享学生：{}评价==========",noticeDto.getStudentId());
        try {
            ApiResult result = feignService.notice(noticeDto);
            if(result!=null){
                return new ResponseResult(result.getCode(), result.getMsg(), result.getData());
            }else{
                return ResponseResult.error("微服务未返回数据，请稍后再试");
            }
        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error("微服务未返回数据，请稍后再试");
        }
    }

    /**
     * Logs an error and returns null when the result or its data is null. Exceptions are not
     * caught.
     */
    public List<ActDetailDTO> developList(DevelopListReq req) {
        log.info("=========获取学生:{}成长故事==========",req.getStudentId());
        List<ActDetailDTO> actDetailDTOs = null;
        log.info("DevelopListReq:{}",req);
        ApiResult result = feignService.developList(req);
        log.info("result : {}",result);
        if(result!=null && result.getData()!=null ) {
            String json = JSON.toJSONString(result.getData());
            log.info("developList json : {}", json);
            actDetailDTOs = JSONObject.parseArray(json,ActDetailDTO.class);
        } else{
            log.error("微服务未返回数据，请稍后再试");
        }
        return actDetailDTOs;
    }

    public Long beLongNodeId(Long userId) {
        log.info("=========获取用户所属节点：{}详情==========",userId);
        Long beLongNodeId =null;
        ApiResult result = feignService.beLongNodeId(userId);
        if(result!=null && result.getData()!=null ) {
            String json = JSON.toJSONString(result.getData());
            log.info("beLongNodeId json : {}", json);
            // The payload must serialize to a bare JSON number: data 42 gives "42" and then 42L. A
            // string payload serializes with quotes, and Long.valueOf then throws
            // NumberFormatException, which is not caught.
            beLongNodeId = Long.valueOf(json);
        }
        return beLongNodeId;
    }

    /**
     * Unlike the other conversion methods, returns an empty list rather than null when the result
     * or its data is missing.
     */
    public List<Long> manageNodeIds() {
        log.info("=========获取用户所有节点：详情==========");
        List<Long> beLongNodeId = new ArrayList<>();
        ApiResult result = feignService.manageNodeIds();
        if(result!=null && result.getData()!=null ) {
            String json = JSON.toJSONString(result.getData());
            log.info("manageNodeIds json : {}", json);
            List<Long> beLongNodeIdList = JSONArray.parseArray(json,Long.class);
            beLongNodeId.addAll(beLongNodeIdList);
        }
        return beLongNodeId;
    }
}
