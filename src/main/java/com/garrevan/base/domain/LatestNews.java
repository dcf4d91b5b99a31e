/*
 * Holds one news notice (title, upload time, url, id, flag, resource and order number) as a bean.
 * Equality and hashing use only id, so hash-based collections treat notices with the same id as
 * one. Natural ordering sorts by upload time, newest first.
 */
package com.garrevan.base.domain;

/**
 *最新通知
 * 
 *
 */
public class LatestNews implements Comparable<LatestNews>{

    private String title;
    private String uploadTime;
    private String url;
    private String id;
    private String flag;
    public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}

	private String resource;
    private int orderNo; 
    
	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * getTime and setTime read and write the uploadTime field.
	 */
	public String getTime() {
		return uploadTime;
	}

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTime(String time) {
		this.uploadTime = time;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public LatestNews(){
		
	}
    public LatestNews( String title, String time, String url, String id,String flag,String resource,int orderNo ){
        this.title = title ;
        this.uploadTime = time ;
        this.url = url ;
        this.id=id;
        this.flag=flag;
        this.resource=resource;
        this.orderNo=orderNo;
    }
    
    @Override
    public boolean equals(Object targetNews){
    	if (!(targetNews instanceof LatestNews)) {
    		return false;
    	}
    	LatestNews news =(LatestNews)targetNews;
    	if(this.id.equals(news.getId())){
    		return true;
    	}
    	return false;
    }

    @Override
    public int hashCode(){
    	// Matches equals, which compares only id.
    	return id == null ? 0 : id.hashCode();
    }

	@Override
	public int compareTo(LatestNews another) {
		// Both uploadTime values must hold a decimal long, otherwise parseLong throws
		// NumberFormatException.
		long source = Long.parseLong(this.uploadTime);
		long target = Long.parseLong(another.getTime());
		// The result is reversed: a larger time gives -1, so for example 200 sorts before 100 and
		// Collections.sort yields newest first.
		if(source>target){
			return -1;
		}else if(source<target){
			return 1;
		}else{
			return 0;
		}
	}
}
