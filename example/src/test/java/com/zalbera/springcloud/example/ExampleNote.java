package com.zalbera.springcloud.example;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A caller's entity with a mapper and no service, so /common/micro/* caches it itself.
 */
@Table(name = "example_note")
public class ExampleNote implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	private String text;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
