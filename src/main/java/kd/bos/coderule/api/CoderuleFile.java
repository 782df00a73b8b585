package kd.bos.coderule.api;

import java.io.Serializable;
import java.util.List;

/**
 * One exported code rule: a file name and the SQL statements that recreate the rule.
 */
public class CoderuleFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private List<String> fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the list as it was set, not a copy; null until setFileContent is called.
     */
    public List<String> getFileContent() {
        return fileContent;
    }

    public void setFileContent(List<String> fileContent) {
        this.fileContent = fileContent;
    }
}
