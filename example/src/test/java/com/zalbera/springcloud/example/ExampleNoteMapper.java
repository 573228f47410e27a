/*
 * Declares the MyMapper for ExampleNote, the test entity stored in table example_note.
 */
package com.zalbera.springcloud.example;

import com.zalbera.springcloud.datasource.mapper.MyMapper;

public interface ExampleNoteMapper extends MyMapper<ExampleNote> {
}
