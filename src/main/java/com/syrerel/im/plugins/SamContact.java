/*
 * Contact entry that, by its type, is either a contact or a separator row, sorted by
 * nameFirstLetter. It also carries selection flags and a reference to an ImageView.
 */
package com.syrerel.im.plugins;

import android.widget.ImageView;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

public class SamContact implements Comparable<SamContact>
{
	public static final int TYPE_SEPERATE = 1;
	public static final int TYPE_CONTACT = 0;
	
	public int type = TYPE_CONTACT;
	
	public String name = "";
	public String nameFirstLetter = "";
	public String group = "";
	public String jid = "";
	public String iid = "";
	
	public boolean flag = false;
	
	public boolean ischoosed=false;
	
	public ImageView img;
	
	public SamContact(int type)
	{
		this.type = type;
	}

	@Override
	public int compareTo(SamContact data) {
		// A null on either side compares as equal. The fields default to "", so a null arises only
		// if one is set explicitly.
		if ((this.nameFirstLetter!=null)&&(data.nameFirstLetter)!=null) {
			return this.nameFirstLetter.compareTo(data.nameFirstLetter);
		}else {
	       return 0;
		}
	}

	/**
	 * A shared Chinese-locale collator; compareTo above compares plain strings instead of using
	 * it.
	 */
	public static RuleBasedCollator ruleBasedCollator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);

	@Override
	public String toString()
	{
		return this.name;
	}
}
