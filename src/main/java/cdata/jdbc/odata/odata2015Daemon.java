package cdata.jdbc.odata;
public class odata2015Daemon {
}
