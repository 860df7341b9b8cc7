/*
 * Downloads an HLS playlist over HTTP and turns it into a list of absolute media-segment URLs,
 * plus the decryption key location when the playlist declares one. recursionM3u8 is the entry
 * point: it follows nested playlist entries until it reaches one whose entries are segments, then
 * hands that url to parseM3u8. parseM3u8 fills tsList and sets keyUrl and isEncrypted. Callers
 * read these afterwards through getTsList and the public fields. The list is appended to across
 * calls and is emptied only when reading a playlist fails.
 */
package com.soltelin.xdownloader.m3u8;

import com.soltelin.xdownloader.Syso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TsBean {
    /**
     * Stays null until parseM3u8 meets an EXT-X-KEY tag without METHOD=NONE.
     */
    public String keyUrl;
    /**
     * Absolute segment URLs in the order the playlist lists them.
     */
    private ArrayList<String> tsList = new ArrayList<>();

    public boolean isEncrypted = false;

    /**
     * Hands out the field itself, so the caller sees any later additions or clearing.
     */
    public ArrayList<String> getTsList(){
        return tsList;
    }

    /**
     * Recursively search URL
     */
    public void recursionM3u8(String url){
        System.out.println("进入了递归函数");
        String base_url = url.substring(0, url.lastIndexOf("/"));
        BufferedReader bufferedReader = null;

        try {
            //判断请求url是否是m3u8结尾
            if (url.endsWith(".m3u8") || url.contains("m3u8?")){
                System.out.println("外部url m3u8结尾");
                //调用IO流读取内容，判断是否包含/及具体文件类型
                System.out.println("封装reader...");
                InputStream inputStream = new URL(url).openStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                System.out.println("读取内部内容...");
                // Only the first line that matches a branch is acted on, because every branch
                // breaks. Unmatched lines are skipped.
                while ((line = bufferedReader.readLine()) != null){
                    if(line.startsWith("#"))
                        continue;
                    if(line.endsWith(".m3u8") || line.contains(".m3u8?")){
                        System.out.println("内部以m3u8结尾");
                        if(line.startsWith("/")){
                            System.out.println("内部开头有/");
                            //从url第八个字符开始截取（过滤http://或https://）
                            int second_slash = url.indexOf("/", 8);
                            String domain = url.substring(0, second_slash);
                            // Each nesting level opens its own connection and reader, and closes
                            // it in its own finally.
                            recursionM3u8(domain+line);
                        }else{
                            System.out.println("内部开头没有/");
                            recursionM3u8(base_url+"/"+line);
                        }
                        break;
                    }else if(line.endsWith(".ts") || line.endsWith(".js") || line.endsWith(".jpg")){
                        System.out.println("内部以ts结尾,调用解析函数");
                        //调用ts解析函数
                        parseM3u8(url);
                        break;
                    }else if(line.startsWith("http") && line.contains(".ts?")){
                        System.out.println("内部以http开头，包含.ts?");
                        parseM3u8(url);
                        break;
                    }else if(!line.startsWith("http") && line.contains(".ts?")){
                        parseM3u8(url);
                        break;
                    }else if(line.contains("/m3u8?")){
                        parseM3u8(url);
                        break;
                    }
                }
            }
        }catch (Exception e){
            // Failures are printed and swallowed, so the caller only sees an unchanged tsList.
            e.printStackTrace();
        }finally {
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 解析m3u8文件
     */
    private void parseM3u8(String parent_url){
        // Same prefix rule as in recursionM3u8. Relative entries and key paths are appended to it
        // after a slash.
        String base_url = parent_url.substring(0, parent_url.lastIndexOf("/"));

        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream = new URL(parent_url).openStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null){

                if(!line.startsWith("#") ){
                    if(line.endsWith(".ts") || line.endsWith(".js") || line.endsWith(".jpg")){
                        //从url第八个字符开始截取（过滤http://或https://）
                        if(line.startsWith("/")){
                            System.out.println("添加ts(有/)");
                            int second_slash = parent_url.indexOf("/", 8);
                            String domain = parent_url.substring(0, second_slash);
                            tsList.add(domain+line); //资源地址等于网站主域名路径+文件相对路径
                            Syso.print(second_slash + " " + domain + line);
                        }else if(!line.startsWith("http")){
                            System.out.println("添加ts(无/)");
                            tsList.add(base_url + "/" + line);
                            Syso.print("ts: " + base_url + "/" + line);
                        }else{tsList.add(line);}
                    }
                    else if(line.startsWith("http") && line.contains(".ts?")){
                        // Absolute segment URLs with a query string are stored unchanged.
                        tsList.add(line);
                    }
                    else if(!line.startsWith("http") && line.contains(".ts?")){
                        if(line.startsWith("/")){
                            int second_slash = parent_url.indexOf("/", 8);
                            String domain = parent_url.substring(0, second_slash);
                            tsList.add(domain+line); //资源地址等于网站主域名路径+文件相对路径
                            Syso.print(second_slash + " " + domain + line);
                        }else{
                            tsList.add(base_url + "/" + line);
                        }
                    }
                    else if(line.contains("/m3u8?")){
                        // Resolved against the playlist's url, as recursionM3u8 routes relative
                        // entries of this form here too.
                        tsList.add(new URL(new URL(parent_url), line).toString());
                    }
                }
                // Each key tag overwrites keyUrl, so only the last key in the playlist is kept. A
                // tag with METHOD=NONE leaves the segments unencrypted.
                if (line.startsWith("#EXT-X-KEY") && !line.contains("METHOD=NONE")){
                    // 加密标签
                    isEncrypted = true;
                    String path = getURI(line);
                    if(path.startsWith("http")) {
                        keyUrl = path;
                    }else if(path.startsWith("/")){
                        int second_slash = parent_url.indexOf("/", 8);
                        String domain = parent_url.substring(0, second_slash);
                        keyUrl = domain+path;
                    }
                    else {
                        // When getURI finds no quoted value, path is empty and keyUrl becomes
                        // base_url followed by a bare slash.
                        keyUrl = base_url+"/"+path;
                    }
                }
            }
            System.out.println("ts添加结束");
        }catch (Exception e){
            // isEncrypted and keyUrl keep whatever was set before the failure.
            e.printStackTrace();
            // A playlist cut short is not passed on in part; the empty list reports a dead link.
            tsList.clear();
        }finally {
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取EXT-X-KEY中URI属性的值
     */
    private String getURI(String line){
        // The lookbehind and lookahead exclude the quotes, and the lazy .*? stops at the next
        // quote. So the match is the first quoted value on the line, whichever attribute it
        // belongs to.
        String regex = "(?<=\").*?(?=\")";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(line);
        if(matcher.find()){
            return matcher.group();
        }
        // An empty result is handled by the caller's relative-path branch.
        return "";
    }
}
