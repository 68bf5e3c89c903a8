package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String url = "http://zx.site.example/m/index.php";
    public static final String ID = "YOUR_BX_ID";
}
