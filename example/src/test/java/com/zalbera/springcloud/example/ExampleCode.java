/*
 * Entity whose string key comes from a SQL generator that joins the {branchCode} placeholder, a
 * dash and the next value of example_code_seq with the || operator, instead of from the caller or
 * a plain sequence number.
 */
package com.zalbera.springcloud.example;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A caller's entity whose key generator holds {branchCode}.
 */
@Table(name = "example_code")
public class ExampleCode implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY, generator = "SELECT {branchCode} || '-' || nextval('example_code_seq')")
	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
