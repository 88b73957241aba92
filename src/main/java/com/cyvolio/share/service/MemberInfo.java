package com.cyvolio.share.service;

public class MemberInfo {
       public boolean isVip;    //是否为vip用户，1代表是，0代表否
       public long userid;
       public String _nickname;
       public String _username;
       public int level;
       public int vip_rank;
       public boolean is_year;
       public String expire_date;
       public boolean isNew;
       public String _jumpkey;
       public String session_id;
       public int jumpkey_len;
       public int session_id_len;
       public boolean isExp; //是否过期，1代表是，0代表否
       public long max_space;
       public long available_space;
       public boolean is_platinum;
       public String icon_url;     
       public String payname;
       public int payid;
       public boolean isNickNameOk = false;
       public boolean isSonAccount;

   @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(" isVip=").append(isVip).append("\t");
        buffer.append(" isExp=").append(isExp).append("\t");
        buffer.append(" userid=").append(userid).append("\t");
        buffer.append(" isNew=").append(isNew).append("\t");
        buffer.append(" _username=").append(_username).append("\t");
        buffer.append(" _nickname=").append(_nickname).append("\t");
        buffer.append(" level=").append(level).append("\t");
        buffer.append(" vip_rank=").append(vip_rank).append("\t");
        buffer.append(" expire_date=").append(expire_date).append("\t");
        buffer.append(" max_space=").append(max_space).append("\t");
        buffer.append(" available_space=").append(available_space).append("\t");
        buffer.append(" is_platinum=").append(is_platinum).append("\t");
        buffer.append(" is_year=").append(is_year).append("\t");
        buffer.append(" icon_url=").append(icon_url).append("\t");
        buffer.append(" session_id=").append(session_id).append("\t");
        buffer.append(" session_id_len=").append(session_id_len).append("\t");
        buffer.append(" isSonAccount=").append(isSonAccount).append("\t");
        return buffer.toString();
    }

    public MemberInfo(){
    }
}
