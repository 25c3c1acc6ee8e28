/*
 * Entry in the member list. It is either a person, with a name, user id, jid, role and optional
 * pinyin name, or a header that carries only a type. Sorting compares pinyin names.
 */
package com.syrerel.im.plugins;

public class Person implements Comparable<Person> {
	/**
	 * 以汉字字符作为排列依据
	 */
	public static int TYPE_NUMBER_NAME = 0;
	/**
	 * 以拼音字符作为排列依据
	 */
	public static int TYPE_NUMBER_PY = 1;

	private String name;
	private String jid;
	private String userid;
	private String czgx;
	private String pinYinName;
	private int type;

	/**
	 * type stays 0, which equals TYPE_NUMBER_NAME, so this builds a member entry.
	 */
	public Person(String name,String userid,String jid) {
		super();
		this.name = name;
		this.jid = jid;
		this.userid = userid;
	}

	/**
	 * Builds a header-style entry; all of its string fields stay null.
	 */
	public Person(int type) {
		this.type = type;
	}
	public Person(String name, String pinYinName,String userid,String jid) {
		super();
		this.name = name;
		this.pinYinName = pinYinName;
		this.jid = jid;
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getjid() {
		return jid;
	}

	public void setjid(String jid) {
		this.jid = jid;
	}
	public String getuserid() {
		return userid;
	}

	public void setuserid(String userid) {
		this.userid = userid;
	}

	public String getPinYinName() {
		return pinYinName;
	}
	
	public void setPinYinName(String pinYinName) {
		this.pinYinName = pinYinName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
	public void setCzgx(String czgx) {
		this.czgx = czgx;
	}

	public String getCzgx() {
		return czgx;
	}
	
	@Override
	public int compareTo(Person another) {
		if ((pinYinName != null) && (another.pinYinName != null)) {
			return pinYinName.compareTo(another.pinYinName);
		} else {
			return 0;
		}
	}

}
