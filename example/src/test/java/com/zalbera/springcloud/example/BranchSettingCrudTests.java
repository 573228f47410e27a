/*
 * Runs the shared CRUD tests of AbstractCRUDMicroApiTests against the host on a random port, with
 * processEntity supplying the BranchSettingInfo rows.
 */
package com.zalbera.springcloud.example;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.datasource.base.AbstractCRUDController.MethodType;
import com.zalbera.springcloud.datasource.base.AbstractCRUDMicroApiTests;

import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * A caller's CRUD test: AbstractCRUDMicroApiTests over the host's BranchSettingController.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class BranchSettingCrudTests extends AbstractCRUDMicroApiTests<BranchSettingInfo> {

	@Override
	public BranchSettingInfo processEntity(MethodType methodType, BranchSettingInfo t) {
		// Each add builds a new row whose id contains System.nanoTime(), so repeated runs do not
		// collide on the key. An update only sets dbName on the entity it is given, and any other
		// method type gets its entity back unchanged.
		if (MethodType.ADD == methodType) {
			t = new BranchSettingInfo();
			t.setId("crud-" + System.nanoTime());
			t.setTenantId("crud");
		} else if (MethodType.UPDATE == methodType) {
			t.setDbName("crud_db");
		}
		return t;
	}
}
