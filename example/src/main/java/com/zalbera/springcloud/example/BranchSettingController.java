/*
 * Serves the /branchSetting CRUD endpoints of AbstractCRUDController for BranchSettingInfo, and
 * checks every argument with ValidatorUtil.parameterValidate whatever the method type.
 */
package com.zalbera.springcloud.example;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.utils.ValidatorUtil;
import com.zalbera.springcloud.datasource.base.AbstractCRUDController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Per-entity CRUD endpoints of branch_setting, over BranchSettingService.
 */
@RestController
@RequestMapping("/branchSetting")
public class BranchSettingController extends AbstractCRUDController<BranchSettingInfo> {

  @Override
  public void validate(MethodType methodType, Object arg) {
    ValidatorUtil.parameterValidate(arg);
  }
}
