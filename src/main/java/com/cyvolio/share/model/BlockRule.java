package com.cyvolio.share.model;

/**
 * A blocked address from the forbidden_url list: pages whose URL contains it are not opened. The
 * state is the has_add column of the cache table.
 */
public class BlockRule {

	private Integer id;
	private String url;
	private int state;

	public BlockRule() {
	}

	public BlockRule(int id, String url, int hasAdd) {
		this.id = id;
		this.url = url;
		this.state = hasAdd;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getUrl() {
		return url;
	}

	public void setForbiddenUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "BlockRule [id=" + id + ", url=" + url + ", state=" + state + "]";
	}
}
