package com.evnelor.util;

/**
 * Runnable to mask password input.
 */
final class SystemIOPasswordFieldMaskingThread extends Thread {

    private volatile boolean stop = false;
    private int index;
    private String prompt;

    /**
     * @param prompt The prompt displayed to the user
     */
    public SystemIOPasswordFieldMaskingThread(String prompt) {
        this.prompt = prompt;
    }

    /**
     * Begin masking until asked to stop.
     */
    public void run() {

        while (!stop) {
            try {
                // attempt masking at this rate
                this.sleep(1L);
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            }
            if (!stop) {
                System.out.print("\r" + prompt + " \r" + prompt);
            }
            System.out.flush();
        }

    }

    /**
     * Instruct the thread to stop masking.
     */
    public void stopMasking() {
        this.stop = true;
    }

}
