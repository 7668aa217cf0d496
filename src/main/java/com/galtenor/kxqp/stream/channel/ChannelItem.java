/*
 * Holds one channel's fields as a plain bean, mapped one to one onto the columns ChannelDao
 * writes, with equality over the fields that describe the channel's content and place.
 */
package com.galtenor.kxqp.stream.channel;

/**
 * 频道实体
 */
public class ChannelItem {
	/** 频道ID */
	private int id;
	private int plat;
	/** 频道name */
	private String name;
	/** 频道url*/
	private String link;
	/** 频道排序ID */
	private int orderId;
	/**
	 * Written to and read from the column named "super".
	 */
	private int superPosition;
	/** 是否选中 */
	private int selected;
	/** 标记 */
	private String mark;

	public int getPlat() {
		return plat;
	}

	public void setPlat(int plat) {
		this.plat = plat;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getSuperPosition() {
		return superPosition;
	}

	public void setSuperPosition(int superPosition) {
		this.superPosition = superPosition;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	@Override
	public boolean equals(Object o) {
		// Casts without a type check, so o must be a non-null ChannelItem. This item's name and
		// link must also be non-null, or an exception is thrown. mark is not compared, so two
		// items that differ only in mark are equal.
		ChannelItem channelItem = (ChannelItem) o;
		return id == channelItem.id
				&& name.equals(channelItem.name)
				&& link.equals(channelItem.link)
				&& orderId == channelItem.orderId
				&& superPosition==channelItem.superPosition
				&&selected==channelItem.selected && plat == channelItem.plat;
	}

	@Override
	public String toString() {
		// ChannelDao logs each inserted row with this text.
		return "ChannelItem{" +
				"id=" + id +
				", plat=" + plat +
				", name='" + name + '\'' +
				", link='" + link + '\'' +
				", orderId=" + orderId +
				", superPosition=" + superPosition +
				", selected=" + selected +
				", mark='" + mark + '\'' +
				'}';
	}
}
