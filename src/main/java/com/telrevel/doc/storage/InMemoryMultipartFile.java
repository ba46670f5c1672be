/*
 * Holds a whole file in a byte array and exposes it through the MultipartFile interface, so it can
 * be handed to anything that takes a MultipartFile. Every constructor funnels into the
 * four-argument one, which replaces null values, and the stream constructors first read their
 * stream fully into memory.
 */
package com.telrevel.doc.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

public class InMemoryMultipartFile implements MultipartFile {

	private final String name;

	private final String originalFilename;

	@Nullable
	private final String contentType;

	private final byte[] content;


	public InMemoryMultipartFile(String name, @Nullable byte[] content) {
		this(name, name, null, content);
	}

	public InMemoryMultipartFile(String name, InputStream contentStream) throws IOException {
		this(name, name, null, FileCopyUtils.copyToByteArray(contentStream));
	}

	/**
	 * name must be non-null and non-empty or Assert throws IllegalArgumentException; a null
	 * originalFilename becomes "" and null content an empty array, so the getters never see null
	 * for these two.
	 */
	public InMemoryMultipartFile(String name, @Nullable String originalFilename, @Nullable String contentType, @Nullable byte[] content) {
		Assert.hasLength(name, "Name must not be empty");
		this.name = name;
		this.originalFilename = (originalFilename != null ? originalFilename : "");
		this.contentType = contentType;
		this.content = (content != null ? content : new byte[0]);
	}

	public InMemoryMultipartFile(String name, @Nullable String originalFilename, @Nullable String contentType, InputStream contentStream)
			throws IOException {

		this(name, originalFilename, contentType, FileCopyUtils.copyToByteArray(contentStream));
	}


	@Override
	public String getName() {
		// Returns the original filename whenever it is not blank, and the name otherwise;
		// getOriginalFilename below does the same, so new InMemoryMultipartFile("field", null,
		// null, bytes) reports "field" from both.
		return StringUtils.defaultIfBlank(originalFilename, name);
	}

	@Override
	@NonNull
	public String getOriginalFilename() {
		return StringUtils.defaultIfBlank(originalFilename, name);
	}

	@Override
	@Nullable
	public String getContentType() {
		return this.contentType;
	}

	@Override
	public boolean isEmpty() {
		return (this.content.length == 0);
	}

	@Override
	public long getSize() {
		return this.content.length;
	}

	@Override
	public byte[] getBytes() throws IOException {
		// Returns the internal array itself, so changes made by the caller show up in later reads.
		return this.content;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Each call returns a new stream starting at byte 0, so the content can be read any number
		// of times.
		return new ByteArrayInputStream(this.content);
	}

	@Override
	public void transferTo(File dest) throws IOException, IllegalStateException {
		FileCopyUtils.copy(this.content, dest);
	}

}
