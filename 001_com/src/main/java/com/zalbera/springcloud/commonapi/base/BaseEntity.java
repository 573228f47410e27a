package com.zalbera.springcloud.commonapi.base;

import java.io.Serializable;

/**
 * Base of the entities.
 */
public class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
}
