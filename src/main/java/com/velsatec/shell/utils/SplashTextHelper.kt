package com.velsatec.shell.utils

import com.velsatec.shell.config.ButtonManager

object SplashTextHelper {
    // Platform names taken from the configured buttons
    private fun getPlatforms(): List<String> {
        val buttons = ButtonManager.getAllButtons()
        val platformNames = buttons.map { it.name }

        // Use the button names if there are any, otherwise generic placeholders.
        return if (platformNames.isNotEmpty()) {
            platformNames
        } else {
            listOf("WingoEngine", "SystemCore", "TargetNode")
        }
    }

    // 20 command templates with {platform} placeholder, expanded to 50 commands
    fun getHackingCommands(): List<String> {
        val baseCommands = listOf(
            "nmap -sS {platform}",
            "curl -X GET https://{platform}/api/status",
            "sqlmap -u 'https://{platform}.com/page?id=1' --dbs",
            "hydra -l admin -P passwords.txt https://{platform}",
            "nmap -p- --script vuln {platform}",
            "nikto -h https://{platform}",
            "gobuster dir -u https://{platform} -w wordlist.txt",
            "curl -X POST https://{platform}/api/login -d 'key=***'",
            "wget https://{platform}/api/data.json",
            "curl -X POST https://{platform}/api/verify -d 'token=***'",
            "nmap --script http-enum {platform}",
            "sqlmap -u 'https://{platform}/win?game=wingo' --tables",
            "curl -X GET https://{platform}/api/user/profile",
            "nmap -p- --script ssl-enum-ciphers {platform}",
            "sqlmap -u 'https://{platform}/api/bet' --batch",
            "curl -X POST https://{platform}/api/connect -H 'Auth: ***'",
            "nmap --script http-methods {platform}",
            "wget --spider https://{platform}/api/health",
            "curl -X PUT https://{platform}/api/update -d 'data=***'",
            "nmap -sV --version-intensity 5 {platform}"
        )
        // Repeat templates to get 50, rotating through platforms
        val platforms = getPlatforms()
        return (0 until 50).map { index ->
            val platform = platforms[index % platforms.size]
            baseCommands[index % baseCommands.size]
                .replace("{platform}", platform.lowercase().replace(" ", ""))
        }
    }

    // 20 fake output templates with {platform} placeholder, expanded to 50 outputs
    fun getFakeOutputs(): List<String> {
        val baseOutputs = listOf(
            "Starting Nmap 7.92...\nScanning {platform}...\n[+] Host is up (0.023s latency)",
            "HTTP/1.1 200 OK\nServer: nginx/1.18.0\nContent-Type: application/json\n{\"status\":\"online\",\"server\":\"{platform}\"}",
            "[*] Database: information_schema\n[*] Database: {platform}_db\n[*] Database: games_db",
            "Hydra v9.3 starting...\n[443][https] host: {platform} login: admin password: **************",
            "Nmap scan report for {platform}\nHost is up (0.015s latency)\nPORT   STATE SERVICE\n80/tcp open  http\n443/tcp open  https",
            "Nikto v2.1.6\nTarget: https://{platform}\n[+] 15 items checked\n[+] 3 vulnerabilities found",
            "Gobuster v3.1.0\n[+] /api (Status: 200)\n[+] /win (Status: 200)\n[+] /wallet (Status: 200)",
            "HTTP/1.1 200 OK\nServer: Apache/2.4.41\nSet-Cookie: auth=***; Path=/\n{\"message\":\"Connection established to {platform}\"}",
            "wget: https://{platform}/api/data.json\n100%[========================================>] 45.2K  --.-KB/s    in 0.1s",
            "HTTP/1.1 200 OK\nContent-Type: application/json\n{\"verified\":true,\"server\":\"{platform}\",\"timestamp\":\"2024-01-15T10:00:00Z\"}",
            "Nmap scan report for {platform}\n[+] SSL certificate found\n[+] TLS 1.3 supported\n[+] Cipher: TLS_AES_256_GCM_SHA384",
            "[*] Dumping table: bets\n[+] 2500 entries dumped from {platform} database\n[+] Table: wingo_results (500 entries)",
            "HTTP/1.1 200 OK\nContent-Type: application/json\n{\"user\":\"authenticated\",\"balance\":10000,\"server\":\"{platform}\"}",
            "[*] Dumping table: transactions\n[+] 3500 entries dumped from {platform} database\n[+] Table: users (1200 entries)",
            "HTTP/1.1 200 OK\nServer: Cloudflare\n{\"status\":\"session_terminated\",\"server\":\"{platform}\"}",
            "Nmap scan report for {platform}\n[+] SSL certificate: Let's Encrypt\n[+] Valid until: 2024-04-15\n[+] Issuer: Let's Encrypt",
            "Gobuster v3.1.0\n[+] /api/status (Status: 200)\n[+] /api/games (Status: 200)\n[+] /api/user (Status: 200)",
            "HTTP/1.1 200 OK\nContent-Type: application/json\n{\"login\":\"success\",\"token\":\"***\",\"server\":\"{platform}\"}",
            "Nmap scan report for {platform}\n[+] HTTP headers:\nServer: nginx/1.18.0\nX-Frame-Options: SAMEORIGIN",
            "[*] Dumping table: results\n[+] 5000 entries dumped from {platform} database\n[+] Current user: admin"
        )
        // Repeat outputs to get 50, rotating through platforms
        val platforms = getPlatforms()
        return (0 until 50).map { index ->
            val platform = platforms[index % platforms.size]
            baseOutputs[index % baseOutputs.size]
                .replace("{platform}", platform.lowercase().replace(" ", ""))
        }
    }
}
