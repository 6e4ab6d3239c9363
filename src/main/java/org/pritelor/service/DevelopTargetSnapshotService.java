/*
 * Passes through the target list from the injected client's targetList call, returning its
 * ResponseResult unchanged without logging or checking it.
 */
package org.pritelor.service;

import org.pritelor.feign.BjyService;
import org.pritelor.format.ResponseResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DevelopTargetSnapshotService {

    private static final Logger log = LoggerFactory.getLogger(DevelopTargetSnapshotService.class);

    @Autowired
    BjyService bjyService;

    public ResponseResult getTargets() {
        ResponseResult targets = bjyService.targetList();
        return targets;
    }
}
